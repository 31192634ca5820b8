/*
 * Opens the designer with the avaritia and create mods loaded and picks recipe types by clicking
 * buttons in the left panel's type list, checking what each choice exports. A Re:Avaritia table
 * recipe is built by dragging JEI list items to points taken from CustomRecipeEditor's geometry,
 * then given an id and exported. The list is then wheel-scrolled and left to settle, and the later
 * button clicks are shifted up by that scroll offset. Compressor slot positions come from
 * CompactCompressorLayout, built on the same geometry.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** Issue 8: with avaritia and create loaded, Re:Avaritia, Compressor and Create Crafting each take their own clicks. */
class AvaritiaAndCreateTypesTest {
    @Test
    void eachTypeIsChosenAndExportsItsRecipe() throws Exception {
        GameClient client = Play.client("mods avaritia create", "item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K");
        Object screen = Play.designer(client);
        // With offset 0 the button at index 4 is clicked at leftY + 29 + 4 * 28 + 10 = leftY +
        // 151.
        client.run(type(screen, 4, 0)); // Re:Avaritia, where the Create button stood before
        Object g = Play.call(CustomRecipeEditor.class, "geometry", screen);
        // Stick goes 2 px inside the first grid cell and diamond into the output; Ctrl+A in the id
        // field comes before typing, so the typed id replaces the field's text.
        client.run(Play.drag(screen, 0, Play.num(g, "gridX") + 2, Play.num(g, "gridY") + 2), Play.drag(screen, 1, Play.num(g, "outputX") + 5, Play.num(g, "outputY") + 5),
                Play.click(Play.num(g, "idX") + 5, Play.num(g, "idY") + 5), "key A ctrl", "type mypack:star", "click " + Play.export(client));
        // The id's colon becomes an underscore in the script file name: mypack:star is written to
        // mypack_star.js.
        String table = Play.read("kubejs/server_scripts/mypack_star.js");
        assertTrue(table.contains("avaritia.shaped_table(") && table.contains("A: 'minecraft:stick'") && table.contains(".id('mypack:star')"), table);

        // Create Crafting follows Compressor below the list's view; the wheel brings both up.
        client.run("scroll " + (Play.num(screen, "leftX") + 20) + " " + (Play.num(screen, "leftY") + 100) + " -2");
        Play.settle(client);
        // typeScroll is a Double, so it is rounded to a whole pixel offset once settle has let the
        // eased scroll reach its target.
        int offset = (int) Math.round((Double) Play.get(CustomRecipeEditor.class, "typeScroll"));
        assertEquals(50, offset);
        // Index 6 at offset 50 is clicked at leftY + 29 + 168 + 10 - 50 = leftY + 157.
        client.run(type(screen, 6, offset));
        assertEquals(true, Play.get(CreateCraftingEditor.class, "createMode"));
        client.run(type(screen, 5, offset));
        assertEquals(false, Play.get(CreateCraftingEditor.class, "createMode"));
        Object layout = Play.call(CompactCompressorLayout.class, "layout", Play.call(CustomRecipeEditor.class, "geometry", screen));
        int slotY = Play.num(layout, "slotY") + 5;
        // Input and output share one row, so both drops use slotY + 5.
        client.run(Play.drag(screen, 0, Play.num(layout, "inputX") + 5, slotY), Play.drag(screen, 1, Play.num(layout, "outputX") + 5, slotY),
                Play.click(Play.num(g, "idX") + 5, Play.num(g, "idY") + 5), "key A ctrl", "type mypack:press", "click " + Play.export(client));
        assertTrue(Play.read("kubejs/server_scripts/mypack_press.js").contains("avaritia.compressor('minecraft:stick', 'minecraft:diamond')"));
    }

    /** A click on the index-th type button of the list scrolled by offset. */
    private static String type(Object screen, int index, int offset) {
        // Buttons are 28 px apart from leftY + 29, and the click lands 10 px into the button,
        // moved up by the scroll offset.
        return Play.click(Play.num(screen, "leftX") + Play.num(screen, "leftW") / 2, Play.num(screen, "leftY") + 29 + index * 28 + 10 - offset);
    }
}
