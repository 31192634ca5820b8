package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J3 without Re:Avaritia or Create: the list shows the four vanilla types only. */
class VanillaTypeListTest {
    @Test
    void onlyVanillaTypesShow() {
        GameClient client = Play.client("item minecraft:stick Stick", "key K");
        Object screen = Play.designer(client);
        int x = (Integer) Play.get(screen, "leftX") + 12, y = (Integer) Play.get(screen, "leftY") + 29 + 10;
        // Fuel, the fourth button, is drawn; where a fifth would be lies the list's background.
        assertEquals(0xFF303843, client.frame().getRGB(x * 2, (y + 3 * 28) * 2));
        assertEquals(0xFF171B21, client.frame().getRGB(x * 2, (y + 4 * 28) * 2));
        // A click there chooses nothing.
        client.run("click " + x + " " + (y + 4 * 28));
        assertEquals(0, Play.get(CustomRecipeEditor.class, "customMode"));
        assertEquals(false, Play.get(CreateCraftingEditor.class, "createMode"));
        assertEquals(0, Play.get(RecipeEditorLogic.class, "currentMode"));
    }
}
