/*
 * Starts the client with a JEI transfer of a Re:Avaritia table recipe and checks the static
 * CustomRecipeEditor state the import fills: mode, tier, grid cells, output stack, output amount
 * and recipe id. The grid is read from the flat AVARITIA_INPUTS array, which is laid out as a
 * 9-wide row-major grid.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J15: JEI's "+" on a Re:Avaritia table recipe fills the Re:Avaritia editor. */
class AvaritiaImportTest {
    @Test
    void fillsEditorFromJeiRecipe() throws Exception {
        // After the recipe id come tier 2, a shape 3 wide and 2 high, the output with its count
        // after "*", and the six cells row by row, with "-" for an empty cell.
        GameClient client = Play.client("mods avaritia", "item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K",
                "transfer avaritia avaritia:star_block 2 3 2 minecraft:diamond*2 minecraft:stick - minecraft:stick minecraft:diamond minecraft:diamond minecraft:diamond");
        Object screen = Play.designer(client);
        assertEquals(1, Play.get(CustomRecipeEditor.class, "customMode"));
        assertEquals(2, Play.get(CustomRecipeEditor.class, "avaritiaTier"));
        // Only the top-left 5x5 is checked; the imported 3x2 shape sits in its corner and every
        // other checked cell is empty.
        assertEquals(List.of("stick - stick - -", "diamond diamond diamond - -", "- - - - -", "- - - - -", "- - - - -"), rows(screen, 5));
        assertEquals("minecraft:diamond", CustomRecipeEditor.stackId(screen, Play.get(CustomRecipeEditor.class, "avaritiaOutput")));
        assertEquals(2, Play.get(CustomRecipeEditor.class, "avaritiaOutputAmount"));
        assertEquals("avaritia:star_block", Play.get(CustomRecipeEditor.class, "avaritiaRecipeId"));
    }

    /** The editor's grid, side x side from the top left, as item paths ("-" for empty). */
    private static List<String> rows(Object screen, int side) throws Exception {
        Object[] cells = (Object[]) Play.get(CustomRecipeEditor.class, "AVARITIA_INPUTS");
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < side; row++) {
            List<String> names = new ArrayList<>();
            for (int column = 0; column < side; column++) {
                // The stride is 9 whatever side is, because the array always has 9 columns.
                Object stack = cells[row * 9 + column];
                names.add(CustomRecipeEditor.isEmpty(screen, stack) ? "-" : CustomRecipeEditor.stackId(screen, stack).replace("minecraft:", ""));
            }
            rows.add(String.join(" ", names));
        }
        return rows;
    }
}
