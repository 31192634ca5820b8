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
        client.run("drag " + Play.listItem(client, 0) + " " + Play.slot(client, 0), "drag " + Play.listItem(client, 1) + " " + Play.output(client), "click " + Play.idField(client),
                "type mypack:tools/hammer", "click " + Play.export(client));
        String first = Play.read(FILE);
        assertTrue(first.contains("    'minecraft:diamond',\n"), first);

        client.run("click " + Play.amount(client), "type 3", "click " + Play.export(client));
        assertEquals(true, Play.get(ExportRouting.class, "duplicateOverlayOpen"));
        client.run("click " + Play.dialogButton(client, 41));
        assertEquals(false, Play.get(ExportRouting.class, "duplicateOverlayOpen"));
        assertEquals(first, Play.read(FILE));

        client.run("click " + Play.export(client), "click " + Play.dialogButton(client, 136));
        assertTrue(Play.read(FILE).contains("    Item.of('minecraft:diamond', 3),\n"), Play.read(FILE));

        client.run("click " + Play.export(client), "click " + Play.dialogButton(client, 280));
        String created = Play.read("kubejs/server_scripts/Krd.mypack.tools_hammer_2.js");
        assertTrue(created.contains("  ).id('mypack:tools/hammer_2')\n"), created);
        try (Stream<?> files = Files.list(Play.gameDir().resolve("kubejs/server_scripts"))) {
            assertEquals(2, files.count());
        }
    }
}
