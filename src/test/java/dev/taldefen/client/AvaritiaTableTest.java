/*
 * Builds Re:Avaritia table recipes by clicks and drags on a 640x400 screen and checks the exported
 * KubeJS scripts. Geometry comes from CustomRecipeEditor's private static geometry method and is
 * fetched again after the tier changes. The first export is compared in full as a shaped table;
 * then the shapeless box is ticked, a third item is added and the second export is checked for its
 * shapeless_table block.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J14: a Re:Avaritia table recipe built in the editor and exported, shaped and shapeless. */
class AvaritiaTableTest {
    @Test
    void exportsShapedAndShapelessTableRecipes() throws Exception {
        GameClient client = Play.client("size 640 400", "mods avaritia", "item minecraft:stick Stick",
                "item minecraft:diamond Diamond", "item avaritia:singularity Iron Singularity {singularity=avaritia:iron}", "key K");
        Object screen = Play.designer(client);
        int leftX = Play.num(screen, "leftX"), leftY = Play.num(screen, "leftY"), leftW = Play.num(screen, "leftW");
        // Index 4 of the type list: leftY + 29 + 4 * 28 + 10.
        client.run(Play.click(leftX + leftW / 2, leftY + 29 + 4 * 28 + 10)); // Re:Avaritia
        Object g = geometry(screen);
        // Extreme -> Sculk -> Nether.
        client.run(Play.click(Play.num(g, "tierX") + 5, Play.num(g, "tierY") + 5), Play.click(Play.num(g, "tierX") + 5, Play.num(g, "tierY") + 5));
        // Positions are read again after the tier change; the five-line pattern below shows a 5x5
        // grid at this tier.
        g = geometry(screen);
        // Stick goes to row 0 column 0, diamond to row 4 column 4 and to the output, and 3 is
        // typed into the amount box.
        client.run(drag(screen, 0, cell(g, 0, 0)), drag(screen, 1, cell(g, 4, 4)), drag(screen, 1, new int[] {Play.num(g, "outputX") + 5, Play.num(g, "outputY") + 5}),
                Play.click(Play.num(g, "amountX") + 5, Play.num(g, "amountY") + 5), "type 3",
                Play.click(Play.num(g, "idX") + 5, Play.num(g, "idY") + 5), "key A ctrl", "type mypack:tools/star", "click " + Play.export(client));
        // Stick at (0,0) fills the first pattern line as 'A    ' and diamond at (4,4) the last as
        // '    B'; the tier appears as 2 and the amount as Item.of(..., 3).
        assertEquals("""
                ServerEvents.recipes(event => {
                  const { avaritia } = event.recipes
                  avaritia.shaped_table(
                    2,
                    Item.of('minecraft:diamond', 3),
                    [
                      'A    ',
                      '     ',
                      '     ',
                      '     ',
                      '    B',
                    ],
                    {
                      A: 'minecraft:stick',
                      B: 'minecraft:diamond'
                    }
                  ).id('mypack:tools/star')
                })
                """, Play.read("kubejs/server_scripts/mypack_tools_star.js"));

        // "Shapeless recipe" sits under "Remove original"; a singularity goes in as well.
        int box = Play.num(g, "removeY") - 3 + 12 + 2;
        // The singularity, item 2 of the list, goes to row 2 column 0; the earlier stick and
        // diamond stay in the grid.
        client.run(Play.click(Play.num(g, "removeX") + 5, box + 5), drag(screen, 2, cell(g, 2, 0)),
                Play.click(Play.num(g, "idX") + 5, Play.num(g, "idY") + 5), "key A ctrl", "type mypack:loose_star", "click " + Play.export(client));
        String shapeless = Play.read("kubejs/server_scripts/mypack_loose_star.js");
        // The shapeless form puts the output before the tier, and lists the ingredients in grid
        // order: (0,0), (2,0), (4,4). The singularity's extra data is written as a component on
        // the item id.
        assertTrue(shapeless.contains("""
                  avaritia.shapeless_table(
                    Item.of('minecraft:diamond', 3),
                    2,
                    [
                      'minecraft:stick',
                      'avaritia:singularity[avaritia:singularity_id="avaritia:iron"]',
                      'minecraft:diamond'
                    ]
                  ).id('mypack:loose_star')
                """), shapeless);
    }

    private static Object geometry(Object screen) throws Exception {
        Method method = CustomRecipeEditor.class.getDeclaredMethod("geometry", Object.class);
        method.setAccessible(true);
        return method.invoke(null, screen);
    }

    /**
     * A cell's point is 2 px inside its top-left corner, with cells slot + gap apart.
     */
    private static int[] cell(Object g, int row, int column) {
        int pitch = Play.num(g, "slot") + Play.num(g, "gap");
        return new int[] {Play.num(g, "gridX") + column * pitch + 2, Play.num(g, "gridY") + row * pitch + 2};
    }

    /** Drags the index-th item of JEI's list (first page) to the point. */
    private static String drag(Object screen, int index, int[] to) {
        int pitch = Play.num(screen, "gridSlot") + Play.num(screen, "gridGap");
        // The list is taken as 5 items wide, so index % 5 is the column and index / 5 the row; the
        // point is 8 px into the item.
        int x = Play.num(screen, "gridX") + index % 5 * pitch + 8, y = Play.num(screen, "gridY") + index / 5 * pitch + 8;
        return "drag " + x + " " + y + " " + to[0] + " " + to[1];
    }
}
