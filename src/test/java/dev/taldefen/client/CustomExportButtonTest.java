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
        client.run(click(num(screen, "leftX") + num(screen, "leftW") / 2, num(screen, "leftY") + 29 + 4 * 28 + 10)); // Re:Avaritia
        Method geometry = V11Test3Patch.class.getDeclaredMethod("geometry", Object.class);
        geometry.setAccessible(true);
        Object g = geometry.invoke(null, screen);
        String from = (num(screen, "gridX") + 8) + " " + (num(screen, "gridY") + 8);
        client.run("drag " + from + " " + (num(g, "gridX") + 2) + " " + (num(g, "gridY") + 2),
                "drag " + from + " " + (num(g, "outputX") + 5) + " " + (num(g, "outputY") + 5),
                // The button is 20 high from outerY + outerH - 27: this is its last row.
                click(num(screen, "outerX") + num(screen, "outerW") - 56, num(screen, "outerY") + num(screen, "outerH") - 8));
        assertTrue(Play.read("kubejs/server_scripts/kubejs_avaritia_table_recipe.js").contains("avaritia.shaped_table("));
    }

    private static String click(int x, int y) {
        return "click " + x + " " + y;
    }

    private static int num(Object target, String field) {
        return (Integer) Play.get(target, field);
    }
}
