/*
 * Imports a Re:Avaritia table recipe through JEI, then undoes with Ctrl+Z and redoes with Ctrl+Y,
 * recording the editor's tier and grid as one string each time. Redo must give back exactly the
 * imported state, and the undone state must differ from it, so a key press that changes nothing
 * fails the test.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** Fault: after a Re:Avaritia JEI import, Ctrl+Z then Ctrl+Y brought back another grid and tier. */
class AvaritiaImportUndoTest {
    @Test
    void undoThenRedoGivesBackImportedRecipe() throws Exception {
        GameClient client = Play.client("mods avaritia", "item minecraft:stick Stick", "key K",
                "transfer avaritia avaritia:star_block 2 3 2 minecraft:diamond minecraft:stick - minecraft:stick minecraft:diamond minecraft:diamond minecraft:diamond");
        Object screen = Play.designer(client);
        String imported = editor(screen);
        client.run("key Z ctrl");
        String undone = editor(screen);
        client.run("key Y ctrl");
        assertEquals(imported, editor(screen));
        assertNotEquals(imported, undone);
    }

    /** Tier and the whole 9x9 grid of the Re:Avaritia editor. */
    private static String editor(Object screen) throws Exception {
        Object[] cells = (Object[]) Play.get(CustomRecipeEditor.class, "AVARITIA_INPUTS");
        List<String> names = new ArrayList<>();
        // Full item ids are kept and every cell of the array is listed, so a change anywhere in
        // the grid changes the string.
        for (Object stack : cells) names.add(CustomRecipeEditor.isEmpty(screen, stack) ? "-" : CustomRecipeEditor.stackId(screen, stack));
        return "tier " + Play.get(CustomRecipeEditor.class, "avaritiaTier") + ": " + names;
    }
}
