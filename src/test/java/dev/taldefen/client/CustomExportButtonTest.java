package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** Fault: a click on the lowest rows of the export button in a custom mode ran the vanilla export. */
class CustomExportButtonTest {
    @Test
    void lowestRowOfExportButtonExportsCustomRecipe() throws Exception {
        GameClient client = Play.client("mods avaritia", "item minecraft:stick Stick", "key K");
        Object screen = Play.designer(client);
        client.run(Play.click(Play.num(screen, "leftX") + Play.num(screen, "leftW") / 2, Play.num(screen, "leftY") + 29 + 4 * 28 + 10)); // Re:Avaritia
        Method geometry = CustomRecipeEditor.class.getDeclaredMethod("geometry", Object.class);
        geometry.setAccessible(true);
        Object g = geometry.invoke(null, screen);
        String from = (Play.num(screen, "gridX") + 8) + " " + (Play.num(screen, "gridY") + 8);
        client.run("drag " + from + " " + (Play.num(g, "gridX") + 2) + " " + (Play.num(g, "gridY") + 2),
                "drag " + from + " " + (Play.num(g, "outputX") + 5) + " " + (Play.num(g, "outputY") + 5),
                // The button is 20 high from outerY + outerH - 27: this is its last row.
                Play.click(Play.num(screen, "outerX") + Play.num(screen, "outerW") - 56, Play.num(screen, "outerY") + Play.num(screen, "outerH") - 8));
        assertTrue(Play.read("kubejs/server_scripts/kubejs_avaritia_table_recipe.js").contains("avaritia.shaped_table("));
    }
}
