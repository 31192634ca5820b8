/*
 * Fills the designer's centre slot and output and types a search, then closes it and reopens it
 * with K. It checks that the draft and search return. It then closes it once more and leaves the
 * world, and checks that the static draft arrays in RecipeEditorLogic and the saved search text
 * are emptied.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J19: the draft and search come back when the designer is reopened; leaving the world wipes them. */
class DraftsTest {
    @Test
    void draftKeptOnReopenAndWipedOnLeave() {
        GameClient client = Play.client("item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K");
        Object d = Play.designer(client);
        int gx = (int) Play.get(d, "gridX") + 4, gy = (int) Play.get(d, "gridY") + 4;
        int step = (int) Play.get(d, "gridSlot") + (int) Play.get(d, "gridGap");
        int slot = (int) Play.get(d, "recipeSlotSize") + (int) Play.get(d, "recipeSlotGap");
        // Adding one slot pitch to recipeInputX and recipeInputY reaches row 1, column 1, which is
        // input index 4.
        int centreX = (int) Play.get(d, "recipeInputX") + slot + 4, centreY = (int) Play.get(d, "recipeInputY") + slot + 4;
        int outX = (int) Play.get(d, "recipeOutputX") + 4, outY = (int) Play.get(d, "recipeOutputY") + 4;
        // The stick goes to the centre slot and the diamond, one list step along, to the output;
        // the two Escapes close the designer before K opens it again.
        client.run("drag " + gx + " " + gy + " " + centreX + " " + centreY,
                "drag " + (gx + step) + " " + gy + " " + outX + " " + outY,
                "click " + ((int) Play.get(d, "searchX") + 2) + " " + ((int) Play.get(d, "searchY") + 2), "type dia",
                "key ESCAPE", "key ESCAPE", "key K");

        Object reopened = Play.designer(client);
        assertEquals("minecraft:stick", Play.id(((Object[]) Play.get(reopened, "recipeInputs"))[4]));
        // Only the centre slot is filled, so the other eight of the nine inputs must be null.
        assertEquals(8, Arrays.stream((Object[]) Play.get(reopened, "recipeInputs")).filter(s -> s == null).count());
        assertEquals("minecraft:diamond", Play.id(Play.get(reopened, "recipeOutput")));
        assertEquals("dia", Play.get(reopened, "searchText"));

        // Closed designer, then the player leaves: the next client tick wipes every draft.
        client.run("key ESCAPE");
        // Drafts are indexed by mode, then slot; [0][4] is mode 0's centre slot, still held after
        // the designer is closed.
        assertNotNull(((Object[][]) Play.get(RecipeEditorLogic.class, "SAVED_INPUTS"))[0][4]);
        client.run("leave");
        assertNull(((Object[][]) Play.get(RecipeEditorLogic.class, "SAVED_INPUTS"))[0][4]);
        assertNull(((Object[]) Play.get(RecipeEditorLogic.class, "SAVED_OUTPUTS"))[0]);
        // The saved search is reset to an empty string, not to null.
        assertEquals("", Play.get(RecipeDesignerScreen.class, "savedSearchText"));
    }
}
