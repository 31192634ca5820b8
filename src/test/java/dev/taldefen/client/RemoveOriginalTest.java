/*
 * Imports a shaped stick recipe into the designer through a JEI transfer and exports it twice:
 * first with "Remove original recipe" in its starting ticked state, then after one click unticks
 * it. Each export rewrites the same KubeJS file, which is read back and checked for the removal
 * line and the recipe id.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J8: after a JEI import, "Remove original recipe" adds (ticked) or leaves out (unticked) the removal. */
class RemoveOriginalTest {
    private static final String FILE = "kubejs/server_scripts/Krd.minecraft.oak_stick.js";
    /**
     * This is the exact text of the ticked export's opening, so any change in indentation or
     * quoting of the removal breaks the match.
     */
    private static final String REMOVAL = "ServerEvents.recipes(event => {\n  event.remove({ id: 'minecraft:oak_stick' })\n";
    private GameClient client;

    @Test
    void exportRemovesTheImportedRecipeOnlyWhenTicked() {
        // K opens the designer; the first list item is stick, which the following click and R rely
        // on.
        client = Play.client("item minecraft:stick Stick", "item minecraft:oak_planks Oak Planks", "key K");
                // The player asks JEI for the stick's recipes over the designer and presses "+".
        client.run("click " + Play.listItem(client, 0), "key R",
                "transfer shaped minecraft:oak_stick 1 2 minecraft:stick*4 minecraft:oak_planks minecraft:oak_planks",
                "click " + Play.export(client));
        String ticked = Play.read(FILE);
        assertTrue(ticked.contains(REMOVAL) && ticked.contains(").id('minecraft:oak_stick')"), ticked);

        // The checkbox sits below three rows of slots; with 18 px slots and 2 px gaps, for
        // example, it is at recipeInputY + 66.
        int checkboxY = field("recipeInputY") + 3 * (field("recipeSlotSize") + field("recipeSlotGap")) + 6;
        // The click at +5 unticks the box; this second export also needs a click on a dialog
        // button before the file is rewritten.
        client.run("click " + (field("recipeInputX") + 5) + " " + (checkboxY + 5), "click " + Play.export(client), "click " + Play.dialogButton(client, 136));
        String unticked = Play.read(FILE);
        assertFalse(unticked.contains("event.remove"), unticked);
        // The output keeps the transferred count of 4 from stick*4.
        assertTrue(unticked.contains("Item.of('minecraft:stick', 4)"), unticked);
    }

    private int field(String name) {
        return (Integer) Play.get(Play.designer(client), name);
    }
}
