/*
 * Drives the recipe designer with Avaritia loaded through its type list and checks that each type
 * button selects a mode and that each mode keeps its own inputs. Click points are computed from
 * the designer's layout fields, so the test follows layout changes without fixed pixel values. The
 * list is scrolled down to reach the last type and then scrolled back up before the vanilla types
 * are clicked again.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J3 with Re:Avaritia loaded: the six types switch the mode, each keeps its draft, the wheel scrolls the list. */
class RecipeTypeListTest {
    @Test
    void typesSwitchModesKeepDraftsAndScroll() throws Exception {
        // The stick and the diamond are the first two entries of the item grid, and the drag
        // coordinates below depend on that order.
        GameClient client = Play.client("mods avaritia", "item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K");
        Object screen = Play.designer(client);
        String stick = (Play.num(screen, "gridX") + 8) + " " + (Play.num(screen, "gridY") + 8);
        // The diamond sits one slot step to the right of the stick, gridSlot plus gridGap, and the
        // +8 aims at the middle of the slot rather than its edge.
        String diamond = (Play.num(screen, "gridX") + Play.num(screen, "gridSlot") + Play.num(screen, "gridGap") + 8) + " " + (Play.num(screen, "gridY") + 8);
        String vanillaSlot = (Play.num(screen, "recipeInputX") + 4) + " " + (Play.num(screen, "recipeInputY") + 4);
        // The stick goes into the first vanilla input under type 0, and the diamond goes into the
        // same slot under type 1, so those two drafts now differ; then type 4 is chosen.
        client.run("drag " + stick + " " + vanillaSlot, type(screen, 1, 0), "drag " + diamond + " " + vanillaSlot, type(screen, 4, 0));
        // Button index and mode number differ here: the fifth button, index 4, gives customMode 1.
        assertEquals(1, Play.get(CustomRecipeEditor.class, "customMode"));
        Object g = Play.call(CustomRecipeEditor.class, "geometry", screen);
        // The custom grid's position comes from geometry(screen), not from the screen's own gridX
        // and gridY.
        client.run("drag " + stick + " " + (Play.num(g, "gridX") + 2) + " " + (Play.num(g, "gridY") + 2));

        // Compressor, the sixth type, lies below the list's view until the wheel scrolls it up.
        client.run("scroll " + (Play.num(screen, "leftX") + 20) + " " + (Play.num(screen, "leftY") + 100) + " -1");
        Play.settle(client);
        // typeScroll is a double, so it is rounded before the comparison; 22 is how far one wheel
        // step moved the list in this run.
        int offset = (int) Math.round((Double) Play.get(CustomRecipeEditor.class, "typeScroll"));
        assertEquals(22, offset);
        // With offset 22, the click lands at leftY + 29 + 5 * 28 + 10 - 22 = leftY + 157, which is
        // where the scrolled button is drawn.
        client.run(type(screen, 5, offset));
        assertEquals(2, Play.get(CustomRecipeEditor.class, "customMode"));
        Object layout = Play.call(CompactCompressorLayout.class, "layout", Play.call(CustomRecipeEditor.class, "geometry", screen));
        client.run("drag " + diamond + " " + (Play.num(layout, "inputX") + 5) + " " + (Play.num(layout, "slotY") + 5), type(screen, 4, offset));
        // Each custom mode keeps its inputs in its own static array, so the stick under type 4 and
        // the diamond under type 5 do not overwrite each other.
        assertEquals("minecraft:stick", id(screen, ((Object[]) Play.get(CustomRecipeEditor.class, "AVARITIA_INPUTS"))[0]));
        assertEquals("minecraft:diamond", id(screen, ((Object[]) Play.get(CustomRecipeEditor.class, "COMPRESSOR_INPUTS"))[0]));

        // A wheel step of +1 undoes the earlier -1, so the unscrolled offset of 0 is valid again
        // for the clicks that follow.
        client.run("scroll " + (Play.num(screen, "leftX") + 20) + " " + (Play.num(screen, "leftY") + 100) + " 1");
        Play.settle(client);
        client.run(type(screen, 0, 0));
        assertEquals(0, Play.get(CustomRecipeEditor.class, "customMode"));
        // currentMode also reads 0, which shows that leaving the custom modes restores plain
        // crafting.
        assertEquals(0, Play.get(RecipeEditorLogic.class, "currentMode"));
        assertEquals("minecraft:stick", id(screen, ((Object[]) Play.get(screen, "recipeInputs"))[0]));
        client.run(type(screen, 1, 0));
        // Type 1 still holds the diamond set at the start, so the vanilla drafts survived the trip
        // through the custom modes.
        assertEquals("minecraft:diamond", id(screen, ((Object[]) Play.get(screen, "recipeInputs"))[0]));
    }

    /** A click on the index-th type button of the list scrolled by offset. */
    private static String type(Object screen, int index, int offset) {
        // Button i is centred at y = leftY + 39 + 28 * i - offset and at the list's horizontal
        // middle; for example, index 0 unscrolled is leftY + 39.
        return "click " + (Play.num(screen, "leftX") + Play.num(screen, "leftW") / 2) + " " + (Play.num(screen, "leftY") + 29 + index * 28 + 10 - offset);
    }

    private static String id(Object screen, Object stack) throws Exception {
        // An empty stack becomes "-" so that a failing assertion prints a readable value.
        return CustomRecipeEditor.isEmpty(screen, stack) ? "-" : CustomRecipeEditor.stackId(screen, stack);
    }
}
