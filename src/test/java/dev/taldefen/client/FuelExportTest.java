package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J9, and fault 3: the script holds the burn time the fuel field shows. */
class FuelExportTest {
    @Test
    void fuelExportWritesTheBurnTimeTheFieldShows() {
        GameClient client = Play.client("item minecraft:coal Coal", "key K");
        Object d = Play.designer(client);
        // The Fuel type button (Test13Logic.drawLeftPanel), then the fuel slot, which fuel mode's
        // drawing puts at recipeInputX/Y (34 wide).
        client.run(Play.click(i(d, "leftX") + i(d, "leftW") / 2, i(d, "leftY") + 123));
        client.run("drag " + (i(d, "gridX") + 9) + " " + (i(d, "gridY") + 9) + " " + (i(d, "recipeInputX") + 17) + " " + (i(d, "recipeInputY") + 17),
                // Test17Patch.fuelFieldBox: "Items it can smelt".
                Play.click(i(d, "centerX") + i(d, "centerW") - 51, i(d, "centerY") + 94), "type 1.5",
                // The Recipe ID field (Test17Patch.recipeIdBox), then "Export KubeJS".
                Play.click(i(d, "centerX") + 20, i(d, "centerY") + 21), "type kubejs:coal_fuel",
                "click " + Play.export(client));

        String script = Play.read("kubejs/startup_scripts/Krd.coal_fuel.js");
        assertTrue(script.contains("// KRD-FUEL-BEGIN minecraft:coal\n"
                + "ItemEvents.modification(event => {\n"
                + "  event.modify('minecraft:coal', item => {\n"
                + "    item.burnTime = 300\n"), script);
    }

    private static int i(Object designer, String field) {
        return (Integer) Play.get(designer, field);
    }
}
