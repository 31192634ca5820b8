package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J8: after a JEI import, "Remove original recipe" adds (ticked) or leaves out (unticked) the removal. */
class RemoveOriginalTest {
    private static final String FILE = "kubejs/server_scripts/Krd.minecraft.oak_stick.js";
    private static final String REMOVAL = "ServerEvents.recipes(event => {\n  event.remove({ id: 'minecraft:oak_stick' })\n";
    private GameClient client;

    @Test
    void exportRemovesTheImportedRecipeOnlyWhenTicked() {
        client = Play.client("item minecraft:stick Stick", "item minecraft:oak_planks Oak Planks", "key K");
        int slot = field("gridSlot") / 2;
        // The player asks JEI for the stick's recipes over the designer and presses "+".
        client.run("click " + (field("gridX") + slot) + " " + (field("gridY") + slot), "key R",
                "transfer shaped minecraft:oak_stick 1 2 minecraft:stick*4 minecraft:oak_planks minecraft:oak_planks",
                "click " + export());
        String ticked = Play.read(FILE);
        assertTrue(ticked.contains(REMOVAL) && ticked.contains(").id('minecraft:oak_stick')"), ticked);

        int checkboxY = field("recipeInputY") + 3 * (field("recipeSlotSize") + field("recipeSlotGap")) + 6;
        client.run("click " + (field("recipeInputX") + 5) + " " + (checkboxY + 5), "click " + export(), "click " + replace());
        String unticked = Play.read(FILE);
        assertFalse(unticked.contains("event.remove"), unticked);
        assertTrue(unticked.contains("Item.of('minecraft:stick', 4)"), unticked);
    }

    private int field(String name) {
        return (Integer) Play.get(Play.designer(client), name);
    }

    private String export() {
        return (field("outerX") + field("outerW") - 56) + " " + (field("outerY") + field("outerH") - 17);
    }

    /** "Replace" in the "Recipe ID already exists" dialog: the second of its centred buttons (82, 92, 180 wide, 8 apart). */
    private String replace() {
        int width = field("width");
        int panelW = Math.min(480, Math.max(410, width - 80));
        return ((width - panelW) / 2 + (panelW - 370) / 2 + 136) + " " + ((field("height") - 94) / 2 + 72);
    }
}
