/*
 * Imports three vanilla recipes whose ids contain ender, nether and sculk, then one Re:Avaritia
 * table recipe, all by JEI transfer lines with avaritia loaded. After each vanilla import a helper
 * checks the mode, the saved id, the output and the first input, and that the Re:Avaritia output
 * stays null. The last import must fill the Re:Avaritia fields instead.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/**
 * Fault 4 with avaritia loaded: vanilla recipes whose ids hold "ender", "nether" or "sculk" go to
 * the vanilla editor, a Re:Avaritia table recipe still to the Re:Avaritia editor. (JeiImportTest
 * imports "nether" recipes without avaritia.)
 */
class ImportRoutingTest {
    @Test
    void vanillaRecipesGoToTheVanillaEditorAndTableRecipesToReAvaritia() {
        // Shaped transfer line: id, width 3, height 3, output, then nine ingredients row by row.
        GameClient client = Play.client("mods avaritia", "item minecraft:obsidian Obsidian", "key K",
                "transfer shaped minecraft:ender_chest 3 3 minecraft:ender_chest minecraft:obsidian minecraft:obsidian minecraft:obsidian"
                        + " minecraft:obsidian minecraft:ender_eye minecraft:obsidian minecraft:obsidian minecraft:obsidian minecraft:obsidian");
        assertVanilla(client, 0, "minecraft:ender_chest", "minecraft:obsidian");
        // ENTER answers the replace question that comes up once the designer holds the first
        // recipe.
        client.run("transfer shapeless minecraft:netherite_ingot minecraft:netherite_ingot minecraft:netherite_scrap minecraft:gold_ingot", "key ENTER");
        assertVanilla(client, 1, "minecraft:netherite_ingot", "minecraft:netherite_scrap");
        // A 3 by 2 grid whose "-" entries are empty, so input 0 is empty and the helper expects
        // "-".
        client.run("transfer shaped minecraft:calibrated_sculk_sensor 3 2 minecraft:calibrated_sculk_sensor - minecraft:amethyst_shard -"
                + " minecraft:amethyst_shard minecraft:sculk_sensor minecraft:amethyst_shard", "key ENTER");
        // Mode 0 again: a shaped recipe goes to the same editor as the ender chest.
        assertVanilla(client, 0, "minecraft:calibrated_sculk_sensor", "-");

        client.run("transfer avaritia avaritia:crystal_matrix 1 1 1 avaritia:crystal_matrix minecraft:obsidian");
        // The Re:Avaritia editor records the imported recipe's id as its original id.
        assertEquals("avaritia:crystal_matrix", Play.get(CustomRecipeEditor.class, "avaritiaOriginalId"));
        assertEquals("avaritia:crystal_matrix", Play.id(Play.get(CustomRecipeEditor.class, "avaritiaOutput")));
    }

    /** The vanilla editor holds the recipe; the Re:Avaritia editor is untouched. */
    private static void assertVanilla(GameClient client, int mode, String id, String firstInput) {
        Object d = Play.designer(client);
        // Mode 0 holds shaped recipes and mode 1 shapeless.
        assertEquals(mode, Play.get(RecipeEditorLogic.class, "currentMode"));
        assertEquals(id, RecipeEditorLogic.savedRecipeId(mode));
        assertEquals(id, Play.id(Play.get(d, "recipeOutput")));
        assertEquals(firstInput, Play.id(((Object[]) Play.get(d, "recipeInputs"))[0]));
        // A null Re:Avaritia output shows the vanilla recipe was not sent to that editor as well.
        assertNull(Play.get(CustomRecipeEditor.class, "avaritiaOutput"));
    }
}
