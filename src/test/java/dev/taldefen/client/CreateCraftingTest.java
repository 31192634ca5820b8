/*
 * Opens the Create Crafting editor with the create mod loaded and places items in its grid. It
 * uses cell positions from the editor's geometry and list positions from the designer. It exports
 * and compares the mechanical crafting script, whose pattern is cut to the rows and columns the
 * items use.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J18: "Create Crafting" opens the 9x9 editor; its recipe is exported as mechanical crafting. */
class CreateCraftingTest {
    @Test
    void exportsMechanicalCraftingRecipe() throws Exception {
        GameClient client = Play.client("size 640 400", "mods create", "item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K");
        Object screen = Play.designer(client);
        // 151 = 29 + 4*28 + 10, 10 pixels into the fifth mode button on the same 28-pixel pitch as
        // the other mode tests.
        client.run(Play.click(Play.num(screen, "leftX") + Play.num(screen, "leftW") / 2, Play.num(screen, "leftY") + 151)); // Create Crafting
        Method geometry = CreateCraftingEditor.class.getDeclaredMethod("geometry", Object.class);
        geometry.setAccessible(true);
        // geometry is a private static method, so it is made accessible and invoked with a null
        // receiver.
        Object g = geometry.invoke(null, screen);
        // Stick at (0,0) and (1,1) and diamond at (0,2) give the expected rows 'A B' and ' A '
        // with A for stick and B for diamond; the diamond also goes to the output.
        client.run(drag(screen, 0, cell(g, 0, 0)), drag(screen, 1, cell(g, 0, 2)), drag(screen, 0, cell(g, 1, 1)),
                drag(screen, 1, new int[] {Play.num(g, "outputX") + 5, Play.num(g, "outputY") + 5}),
                Play.click(Play.num(g, "idX") + 5, Play.num(g, "idY") + 5), "key A ctrl", "type mypack:gear_press",
                "click " + Play.export(client));
        assertEquals("""
                ServerEvents.recipes(event => {
                  event.recipes.create.mechanical_crafting(
                    'minecraft:diamond',
                    [
                      'A B',
                      ' A '
                    ],
                    {
                      'A': 'minecraft:stick',
                      'B': 'minecraft:diamond'
                    }
                  ).id('mypack:gear_press')
                })
                """, Play.read("kubejs/server_scripts/Krd.mypack_gear_press.js"));
    }

    /**
     * Returns a point 4 pixels inside a grid cell; with pitch = slot + gap, row 1 and column 1 map
     * to (gridX + pitch + 4, gridY + pitch + 4).
     */
    private static int[] cell(Object g, int row, int column) {
        int pitch = Play.num(g, "slot") + Play.num(g, "gap");
        return new int[] {Play.num(g, "gridX") + column * pitch + 4, Play.num(g, "gridY") + row * pitch + 4};
    }

    /** Drags the index-th item of JEI's list (first page) to the point. */
    private static String drag(Object screen, int index, int[] to) {
        // Only the list's first row is used, so index must stay within it; the +8 lands inside the
        // slot.
        int pitch = Play.num(screen, "gridSlot") + Play.num(screen, "gridGap");
        return "drag " + (Play.num(screen, "gridX") + index * pitch + 8) + " " + (Play.num(screen, "gridY") + 8) + " " + to[0] + " " + to[1];
    }
}
