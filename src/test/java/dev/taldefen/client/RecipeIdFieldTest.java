package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import net.minecraft.client.Minecraft;
import standin.GameClient;

class RecipeIdFieldTest {
    // At 480x270 the Recipe ID field is (132, 56, 155x19); its text starts at x 136, 6 pixels a character.
    @Test
    void editingKeysKeepTheIdPerModeAndFlagCapitals() {
        GameClient client = Play.client("item minecraft:stick Stick", "key K", "click 200 65", "type mod:Stick");
        assertEquals("mod:Stick", ids()[0]);
        assertTrue(hintShown(client), "capitals show the lowercase hint");
        client.run("click 240 20"); // unfocused, the field is outlined by the id's validity
        assertEquals(0xFFFF7777, client.frame().getRGB(2 * 132, 2 * 65), "red outline");

        client.run("drag 160 65 190 65", "key C ctrl", "type stick"); // select "Stick", copy, retype
        assertEquals("mod:stick", ids()[0]);
        assertEquals("Stick", Minecraft.getInstance().keyboardHandler.getClipboard());
        assertFalse(hintShown(client), "a valid id shows no hint");
        client.run("click 240 20");
        assertEquals(0xFF56B870, client.frame().getRGB(2 * 132, 2 * 65), "green outline");

        client.run("click 200 65", "key A ctrl", "key X ctrl");
        assertEquals("", ids()[0]);
        client.run("key V ctrl", "key HOME", "key RIGHT", "key RIGHT", "key RIGHT", "type s", "key END", "type _2");
        assertEquals("mods:stick_2", ids()[0]);

        client.run("click 60 111", "click 200 65", "type a:b", "click 60 83"); // Shapeless gets its own id
        assertEquals("[mods:stick_2, a:b, , ]", Arrays.toString(ids()));
        client.run("click 280 65", "key BACKSPACE"); // back in Crafting the box edits its own id
        assertEquals("mods:stick_", ids()[0]);
    }

    private static String[] ids() {
        return (String[]) Play.get(RecipeEditorLogic.class, "SAVED_RECIPE_IDS");
    }

    /** Red (0xFFFF7777) text in the line below the field. */
    private static boolean hintShown(GameClient client) {
        BufferedImage frame = client.frame();
        for (int x = 2 * 132; x < 2 * 300; x++) {
            for (int y = 2 * 76; y < 2 * 90; y++) {
                if (frame.getRGB(x, y) == 0xFFFF7777) return true;
            }
        }
        return false;
    }
}
