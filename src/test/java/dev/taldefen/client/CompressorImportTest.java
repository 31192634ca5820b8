/*
 * Hovers the first list item with the avaritia mod loaded, opens JEI with R and sends a compressor
 * recipe transfer. It checks that the container screen comes back and that each field of the
 * transfer line lands in the Compressor editor, which is custom mode 2.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J17: JEI's "+" on a compressor recipe, from JEI's screen opened over the designer, fills the Compressor editor. */
class CompressorImportTest {
    @Test
    void fillsEditorFromJeiRecipe() throws Exception {
        GameClient client = Play.client("mods avaritia", "item minecraft:diamond Diamond", "key K");
        Object screen = Play.designer(client);
        // The +8 puts the point inside the first list slot, whose corner is (gridX, gridY); a zero
        // scroll there only moves the pointer, so R acts on that item.
        int x = (Integer) Play.get(screen, "gridX") + 8, y = (Integer) Play.get(screen, "gridY") + 8;
        // Field order as the asserts read it: recipe id avaritia:diamond_pack, output
        // diamond_block, input diamond, amount 9, time 60.
        client.run("scroll " + x + " " + y + " 0", "key R", "transfer compressor avaritia:diamond_pack minecraft:diamond_block minecraft:diamond 9 60");
        assertInstanceOf(KrdContainerScreen.class, client.minecraft().screen);
        assertEquals(2, Play.get(CustomRecipeEditor.class, "customMode"));
        assertEquals("minecraft:diamond", CustomRecipeEditor.stackId(screen, ((Object[]) Play.get(CustomRecipeEditor.class, "COMPRESSOR_INPUTS"))[0]));
        assertEquals("minecraft:diamond_block", CustomRecipeEditor.stackId(screen, Play.get(CustomRecipeEditor.class, "compressorOutput")));
        assertEquals(9, Play.get(CustomRecipeEditor.class, "compressorAmount"));
        // The time is kept as the field's text "60", while the amount is held as the int 9.
        assertEquals("60", Play.get(CompressorEditor.class, "timeText"));
        assertEquals("avaritia:diamond_pack", Play.get(CustomRecipeEditor.class, "compressorRecipeId"));
    }
}
