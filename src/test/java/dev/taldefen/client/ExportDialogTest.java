package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/**
 * J7: a second export of the same id asks "Recipe ID already exists" with Cancel, Replace and
 * "Create as <id>_N". The id has a namespace, as every valid id has: the dialog must look for the
 * file the export writes, and Replace and Create must write the files it names.
 */
class ExportDialogTest {
    private static final String FILE = "kubejs/server_scripts/Krd.mypack.tools_hammer.js";
    private GameClient client;

    @Test
    void secondExportOffersCancelReplaceAndCreate() throws IOException {
        client = Play.client("item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K");
        client.run("drag " + item(0) + " " + slot(), "drag " + item(1) + " " + output(), "click " + idField(),
                "type mypack:tools/hammer", "click " + export());
        String first = Play.read(FILE);
        assertTrue(first.contains("    'minecraft:diamond',\n"), first);

        client.run("click " + amount(), "type 3", "click " + export());
        assertEquals(true, Play.get(Test27Patch.class, "duplicateOverlayOpen"));
        client.run("click " + dialogButton(41));
        assertEquals(false, Play.get(Test27Patch.class, "duplicateOverlayOpen"));
        assertEquals(first, Play.read(FILE));

        client.run("click " + export(), "click " + dialogButton(136));
        assertTrue(Play.read(FILE).contains("    Item.of('minecraft:diamond', 3),\n"), Play.read(FILE));

        client.run("click " + export(), "click " + dialogButton(280));
        String created = Play.read("kubejs/server_scripts/Krd.mypack.tools_hammer_2.js");
        assertTrue(created.contains("  ).id('mypack:tools/hammer_2')\n"), created);
        try (Stream<?> files = Files.list(Play.gameDir().resolve("kubejs/server_scripts"))) {
            assertEquals(2, files.count());
        }
    }

    private int field(String name) {
        return (Integer) Play.get(Play.designer(client), name);
    }

    private String item(int index) {
        int step = field("gridSlot") + field("gridGap");
        return (field("gridX") + index * step + field("gridSlot") / 2) + " " + (field("gridY") + field("gridSlot") / 2);
    }

    private String slot() {
        return (field("recipeInputX") + field("recipeSlotSize") / 2) + " " + (field("recipeInputY") + field("recipeSlotSize") / 2);
    }

    private String output() {
        int size = field("recipeOutputSize");
        return (field("recipeOutputX") + size / 2) + " " + (field("recipeOutputY") + size / 2);
    }

    private String amount() {
        return (field("recipeOutputX") + field("recipeOutputSize") / 2) + " " + (field("recipeOutputY") - 13);
    }

    private String idField() {
        return (field("centerX") + field("centerW") / 2) + " " + (field("centerY") + 21);
    }

    private String export() {
        return (field("outerX") + field("outerW") - 56) + " " + (field("outerY") + field("outerH") - 17);
    }

    /** The dialog's row of buttons (Cancel 82, Replace 92, Create 180 wide, 8 apart), centred in its panel. */
    private String dialogButton(int offset) {
        int width = field("width");
        int panelW = Math.min(480, Math.max(410, width - 80));
        int left = (width - panelW) / 2 + (panelW - 370) / 2;
        return (left + offset) + " " + ((field("height") - 94) / 2 + 94 - 22);
    }
}
