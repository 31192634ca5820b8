/*
 * Fills the designer with a stick in input slot 0 and a diamond as output, then walks the undo
 * history with the bottom-row buttons and with Ctrl+Z, Ctrl+Y and Ctrl+Shift+Z. Each step compares
 * the state string built from the designer's first input and output fields.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

class UndoRedoTest {
    // At 480x270 the bottom row holds Undo at (258, 230, 50x20) and Redo at (312, 230, 50x20).
    @Test
    void buttonsAndShortcutsStepThroughHistory() {
        GameClient client = Play.client("item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K",
                "drag 343 88 148 101", "drag 364 88 250 129"); // stick -> slot 0, diamond -> output
        Object designer = Play.designer(client);
        assertEquals("stick diamond", state(designer));

        // This clicks Undo (258 to 308) and removes the last drag, the diamond output.
        client.run("click 283 240");
        assertEquals("stick -", state(designer));
        client.run("key Z ctrl");
        assertEquals("- -", state(designer));
        // This clicks Redo (312 to 362).
        client.run("click 337 240");
        assertEquals("stick -", state(designer));
        client.run("key Y ctrl");
        assertEquals("stick diamond", state(designer));
        // Ctrl+Shift+Z redoes just as Ctrl+Y does, so the undo and the redo cancel out.
        client.run("key Z ctrl", "key Z ctrl shift");
        assertEquals("stick diamond", state(designer));
        client.run("key Z ctrl");
        assertEquals("stick -", state(designer));
    }

    private static String state(Object designer) {
        return name(((Object[]) Play.get(designer, "recipeInputs"))[0]) + " " + name(Play.get(designer, "recipeOutput"));
    }

    private static String name(Object stack) {
        // A stack prints as "1 minecraft:stick" and is shortened to "stick"; null, meaning an
        // empty slot, gives "-".
        return stack == null ? "-" : String.valueOf(stack).replace("1 minecraft:", "");
    }
}
