package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/**
 * J13: JEI's "+" on shaped, shapeless and smelting recipes, with R opening JEI over the designer,
 * and the "Replace current recipe?" question once the designer holds work. The recipes carry
 * "nether" in their ids (fault 4, without avaritia).
 */
class JeiImportTest {
    private static final String FENCE = "transfer shaped minecraft:nether_brick_fence 3 2 minecraft:nether_brick_fence*6"
            + " minecraft:nether_bricks minecraft:nether_brick minecraft:nether_bricks minecraft:nether_bricks minecraft:nether_brick minecraft:nether_bricks";
    private static final String INGOT = "transfer shapeless minecraft:netherite_ingot minecraft:netherite_ingot"
            + " minecraft:netherite_scrap minecraft:netherite_scrap minecraft:gold_ingot minecraft:gold_ingot";
    private static final String SCRAP = "transfer smelting minecraft:netherite_scrap minecraft:netherite_scrap minecraft:ancient_debris";

    @Test
    void plusImportsTheRecipeAndAsksBeforeReplacingWork() {
        GameClient client = Play.client("item minecraft:nether_bricks Nether Bricks", "key K");
        Object d = Play.designer(client);
        // Over the first item of the list, R opens JEI's recipes screen over the designer.
        String hover = "scroll " + ((Integer) Play.get(d, "gridX") + 9) + " " + ((Integer) Play.get(d, "gridY") + 9) + " 0";
        client.run(hover, "key R");
        assertTrue(client.log.contains("JEI recipes OUTPUT minecraft:nether_bricks"), client.log.toString());
        client.run(FENCE);
        assertEquals("KrdContainerScreen", client.minecraft().screen.getClass().getSimpleName());
        assertDesigner(client, 0, "minecraft:nether_brick_fence", 6, "minecraft:nether_brick_fence",
                "minecraft:nether_bricks", "minecraft:nether_brick", "minecraft:nether_bricks", "minecraft:nether_bricks", "minecraft:nether_brick", "minecraft:nether_bricks", "-", "-", "-");

        // The designer holds work: Cancel (click) and Esc keep it; Yes, Import (click) and Enter
        // replace it. The dialog's buttons are centred on the screen (JeiRecipeImport.importCancelBox).
        int w = client.minecraft().screen.width, h = client.minecraft().screen.height;
        String cancel = "click " + (w / 2 - 66) + " " + (h / 2 + 37), yes = "click " + (w / 2 + 66) + " " + (h / 2 + 37);
        client.run(hover, "key R", INGOT, cancel, hover, "key R", INGOT, "key ESCAPE");
        assertDesigner(client, 0, "minecraft:nether_brick_fence", 6, "minecraft:nether_brick_fence",
                "minecraft:nether_bricks", "minecraft:nether_brick", "minecraft:nether_bricks", "minecraft:nether_bricks", "minecraft:nether_brick", "minecraft:nether_bricks", "-", "-", "-");
        client.run(hover, "key R", INGOT, yes);
        assertDesigner(client, 1, "minecraft:netherite_ingot", 1, "minecraft:netherite_ingot",
                "minecraft:netherite_scrap", "minecraft:netherite_scrap", "minecraft:gold_ingot", "minecraft:gold_ingot", "-", "-", "-", "-", "-");
        client.run(hover, "key R", SCRAP, "key ENTER");
        assertDesigner(client, 2, "minecraft:netherite_scrap", 1, "minecraft:netherite_scrap", "minecraft:ancient_debris", "-", "-", "-", "-", "-", "-", "-", "-");
    }

    private static void assertDesigner(GameClient client, int mode, String id, int amount, String output, String... inputs) {
        Object d = Play.designer(client);
        List<String> grid = new ArrayList<>();
        for (Object stack : (Object[]) Play.get(d, "recipeInputs")) grid.add(Play.id(stack));
        assertEquals(mode, Play.get(RecipeEditorLogic.class, "currentMode"));
        assertEquals(List.of(inputs), grid);
        assertEquals(output, Play.id(Play.get(d, "recipeOutput")));
        assertEquals(amount, ((int[]) Play.get(EditorOverlay.class, "AMOUNTS"))[mode]);
        assertEquals(id, RecipeEditorLogic.savedRecipeId(mode));
    }
}
