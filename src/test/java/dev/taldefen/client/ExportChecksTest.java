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
        String id = (field("centerX") + field("centerW") / 2) + " " + (field("centerY") + 21);
        String export = "click " + (field("outerX") + field("outerW") - 56) + " " + (field("outerY") + field("outerH") - 17);
        int size = field("recipeOutputSize");
        String output = (field("recipeOutputX") + size / 2) + " " + (field("recipeOutputY") + size / 2);

        assertRefused("Enter a Recipe ID first", export);
        assertRefused("Recipe ID is invalid", "click " + id, "type Tools:Hammer", export);
        assertRefused("Choose an output item first", "click " + id, "key A ctrl", "type kubejs:hammer", export);
        assertRefused("Choose at least one crafting ingredient",
                "drag " + (field("gridX") + field("gridSlot") / 2) + " " + (field("gridY") + field("gridSlot") / 2) + " " + output, export);
    }

    private void assertRefused(String message, String... lines) {
        client.run(lines);
        assertEquals(message, Play.get(Test17Patch.class, "statusText"));
        assertFalse(Files.exists(Play.gameDir().resolve("kubejs")), "a file was written");
    }

    private int field(String name) {
        return (Integer) Play.get(Play.designer(client), name);
    }
}
