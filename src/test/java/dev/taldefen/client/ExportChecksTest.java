package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/**
 * J7: an export that lacks an id, a valid id, an output or an ingredient says so on the status
 * line and writes nothing; no "exported successfully" follows the refusal.
 */
class ExportChecksTest {
    private GameClient client;

    @Test
    void eachMissingPartIsNamedAndNothingIsWritten() {
        client = Play.client("item minecraft:diamond Diamond", "key K");
        String id = Play.idField(client);
        String export = "click " + Play.export(client);

        assertRefused("Enter a Recipe ID first", export);
        assertRefused("Recipe ID is invalid", "click " + id, "type Tools:Hammer", export);
        assertRefused("Choose an output item first", "click " + id, "key A ctrl", "type kubejs:hammer", export);
        assertRefused("Choose at least one crafting ingredient",
                "drag " + Play.listItem(client, 0) + " " + Play.output(client), export);
    }

    private void assertRefused(String message, String... lines) {
        client.run(lines);
        assertEquals(message, Play.get(EditorOverlay.class, "statusText"));
        assertFalse(Files.exists(Play.gameDir().resolve("kubejs")), "a file was written");
    }
}
