/*
 * Builds a compressor recipe at 640x400 with avaritia loaded. It picks the mode from the left
 * panel, then gets the editor geometry and asks CompactCompressorLayout for slot and field
 * positions. It drags items, types amount, time and id, exports, and compares the whole written
 * script.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J16: a compressor recipe built in the editor and exported. */
class CompressorTest {
    @Test
    void exportsCompressorRecipe() throws Exception {
        GameClient client = Play.client("size 640 400", "mods avaritia", "item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K");
        Object screen = Play.designer(client);
        // 29 + 5*28 + 10 = 179 below leftY, 10 pixels into the sixth mode button on a 28-pixel
        // pitch, at the panel's horizontal centre.
        client.run(Play.click(Play.num(screen, "leftX") + Play.num(screen, "leftW") / 2, Play.num(screen, "leftY") + 29 + 5 * 28 + 10)); // Compressor
        Object g = Play.call(CustomRecipeEditor.class, "geometry", screen);
        Object layout = Play.call(CompactCompressorLayout.class, "layout", g);
        // The +5 keeps each click inside its slot or field rather than on the edge.
        int slotY = Play.num(layout, "slotY") + 5, fieldY = Play.num(layout, "fieldY") + 5;
        // List item 0 (stick) becomes the input and item 1 (diamond) the output; ctrl+A selects
        // the id field's text so the typed id replaces it.
        client.run(Play.drag(screen, 0, Play.num(layout, "inputX") + 5, slotY), Play.drag(screen, 1, Play.num(layout, "outputX") + 5, slotY),
                Play.click(Play.num(layout, "amountX") + 5, fieldY), "type 64", Play.click(Play.num(layout, "timeX") + 5, fieldY), "type 100",
                Play.click(Play.num(g, "idX") + 5, Play.num(g, "idY") + 5), "key A ctrl", "type mypack:compress_stick",
                "click " + Play.export(client));
        // The typed 64 and 100 come out as inputCount(64) and timeCost(100), and the id
        // mypack:compress_stick names the file mypack_compress_stick.js.
        assertEquals("""
                ServerEvents.recipes(event => {
                  const { avaritia } = event.recipes
                  avaritia.compressor('minecraft:stick', 'minecraft:diamond')
                    .inputCount(64)
                    .timeCost(100)
                    .id('mypack:compress_stick')
                })
                """, Play.read("kubejs/server_scripts/mypack_compress_stick.js"));
    }
}
