/*
 * Drives one designer session by scripted input and checks that Clear resets only the current
 * mode. It first gives the second mode an id, then fills the first mode's grid, output and id, and
 * narrows the search. After Clear it checks the grid, output and id of the first mode and the
 * search, while the second mode's saved id survives.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

class ClearTest {
    // At 480x270: Clear at (104, 230, 70x20), search box at (132, 192), Recipe ID field at (132, 56).
    @Test
    void clearEmptiesOnlyTheCurrentMode() {
        GameClient client = Play.client("item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K",
                "click 60 111", "click 200 65", "type shapeless:kept", "click 60 83", // Shapeless keeps an id
                "drag 343 88 148 101", "drag 364 88 250 129", "click 200 65", "type mod:gone",
                "click 200 200", "type dia");
        Object designer = Play.designer(client);
        // The search "dia" leaves only the diamond of the two listed items.
        assertEquals(1, ((List<?>) Play.get(designer, "filteredItems")).size());

        // 139 = 104 + 70/2 and 240 = 230 + 20/2, the centre of the Clear button.
        client.run("click 139 240");
        assertEquals("[null, null, null, null, null, null, null, null, null]",
                Arrays.toString((Object[]) Play.get(designer, "recipeInputs")));
        assertEquals(null, Play.get(designer, "recipeOutput"));
        // Index 0 lost "mod:gone" and index 1 keeps "shapeless:kept"; the other two were never
        // set.
        assertEquals("[, shapeless:kept, , ]", Arrays.toString((String[]) Play.get(RecipeEditorLogic.class, "SAVED_RECIPE_IDS")));
        assertEquals("", Play.get(designer, "searchText"));
        // With the search emptied, both items are listed again.
        assertEquals(2, ((List<?>) Play.get(designer, "filteredItems")).size());
    }
}
