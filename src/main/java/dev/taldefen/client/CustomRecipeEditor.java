/*
 * Keeps the static state for a Re:Avaritia table editor and a compressor editor, and draws them
 * with a scrollable recipe-type list over a designer screen reached only by reflection. The screen
 * hooks first consult CompactCompressorLayout and then fall through to the editor handlers.
 * `customMode` picks which inputs, output, amount, recipe ID and undo history the current*
 * accessors reach. Edits push snapshots onto that mode's history. `importFromJei` fills the editor
 * from a JEI recipe, and export writes a KubeJS script under kubejs/server_scripts.
 */
package dev.taldefen.client;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Adds a Re:Avaritia crafting editor and a scrollable recipe type list to the designer screen.
 */
public final class CustomRecipeEditor {
    /**
     * Each mode value selects a separate static set of inputs, output, amount, recipe ID and
     * history. MODE_NORMAL means no custom editor is open, so the editor* input handlers return
     * false and the host screen handles the event.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_AVARITIA = 1;
    private static final int MODE_COMPRESSOR = 2;

    /**
     * Both grids are always 81 cells indexed row * 9 + column, whatever the active grid size. A
     * 3x3 Sculk grid uses indices 0-2, 9-11 and 18-20. Cells past the active size are nulled by
     * clearOutsideActiveTier.
     */
    private static final Object[] AVARITIA_INPUTS = new Object[81];
    private static final Object[] COMPRESSOR_INPUTS = new Object[81];
    /**
     * When an item is dropped on the output, its stack is stored with count 1 and the dragged
     * count goes into the matching amount field. Export and import both use that amount.
     */
    private static Object avaritiaOutput;
    private static Object compressorOutput;
    private static int avaritiaOutputAmount = 1;
    private static int compressorAmount = 1;
    /**
     * Tier runs 1 to 4 and gives a grid size of tier * 2 + 1. Tier 1 is 3x3 and tier 4 is the full
     * 9x9.
     */
    private static int avaritiaTier = 4;
    /**
     * This is set only by a JEI import and cleared by Clear. While it is non-blank and
     * avaritiaRemoveOriginal is true, the export adds an event.remove line for this ID.
     */
    private static String avaritiaOriginalId;
    private static boolean avaritiaRemoveOriginal;

    private static int customMode = MODE_NORMAL;
    /**
     * These are null until isModInstalled first runs for that flag. After that the lookup result,
     * including a failed lookup, is cached.
     */
    private static Boolean createInstalled;
    private static Boolean avaritiaInstalled;
    /**
     * Last screen seen by afterRender or editorMouseClicked. importFromJei receives no screen, so
     * it passes this one to ignoreJeiDelegate.
     */
    private static Object lastScreen;
    private static String avaritiaRecipeId = "kubejs:avaritia_table_recipe";
    private static String compressorRecipeId = "kubejs:create_mechanical_recipe";
    /**
     * The recipe ID field keeps a caret and an anchor; the selection is the range between them,
     * and equal values mean no selection. Both modes share these, so applySnapshot and
     * applyAvaritiaImport move the caret to the end of the new ID.
     */
    private static boolean recipeIdFocused;
    private static int recipeIdCursor;
    private static int recipeIdAnchor;
    private static boolean amountFocused;
    /**
     * While true, the next digit replaces the whole amount instead of appending, and erasing
     * resets the amount to 1.
     */
    private static boolean amountSelectAll;
    /**
     * Slot index 0-80 that a drag was picked up from, 81 for the output slot, or -1 when the drag
     * did not start in the editor. customDragMode records the mode at pickup, so a drop after a
     * mode switch does not restore into the other mode's arrays.
     */
    private static int customDragSource = -1;
    private static int customDragMode;
    /**
     * Message shown at the bottom of the editor body until statusUntil, a System.currentTimeMillis
     * value.
     */
    private static String status = "";
    private static long statusUntil;
    private static final List<CustomSnapshot> AVARITIA_HISTORY = new ArrayList<>();
    private static final List<CustomSnapshot> COMPRESSOR_HISTORY = new ArrayList<>();
    /**
     * An index of -1 means that mode's history has not been seeded yet. ensureCurrentHistory then
     * creates the first snapshot on demand.
     */
    private static int avaritiaHistoryIndex = -1;
    private static int compressorHistoryIndex = -1;

    /**
     * typeScroll is the drawn offset in pixels and is eased toward typeScrollTarget each frame.
     * typeScrollScreen detects a new screen instance so the list starts back at the top.
     */
    private static double typeScroll;
    private static double typeScrollTarget;
    private static long typeScrollFrameNanos;
    private static Object typeScrollScreen;

    /**
     * Characters handed out in order to each distinct ingredient ID when building a shaped
     * pattern. The length of this string caps how many different ingredients one export can use.
     */
    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            + "0123456789!$%&()*+,-./:;<=>?@[]^_{|}~`";

    private CustomRecipeEditor() {}

    /**
     * Returns null on success and a user-facing message otherwise. With apply false it only checks
     * that the recipe could be imported and changes nothing. The compressor importer gets first
     * refusal; its NOT_COMPRESSOR sentinel means fall through. Non-Avaritia recipes go to the
     * generic JeiRecipeImport.
     */
    public static String importFromJei(Object recipeView, Object recipeLayout, boolean apply) {
        String compressorResult = CompressorJeiImport.importCompressorFromJei(recipeView, recipeLayout, apply);
        if (!CompressorJeiImport.NOT_COMPRESSOR.equals(compressorResult)) return compressorResult;
        try {
            // JEI may hand over a wrapper, so the actual recipe object is dug out before its class
            // and type are classified.
            Object recipe = unwrapRecipe(recipeView);
            RecipeKind kind = classifyRecipe(recipeView, recipe);
            if (kind == RecipeKind.NOT_AVARITIA) {
                return JeiRecipeImport.importFromJei(recipeView, recipeLayout, apply);
            }
            if (!isAvaritiaInstalled()) return "Re:Avaritia is not installed";
            if (kind != RecipeKind.AVARITIA_SHAPED) return "This Re:Avaritia recipe type is not supported yet";
            AvaritiaImport imported = readAvaritiaRecipe(recipeView, recipe, recipeLayout);
            if (imported == null) return "Could not read this Re:Avaritia recipe";
            // Dry-run path: the recipe was readable, so report success without touching the editor
            // state.
            if (!apply) return null;
            applyAvaritiaImport(imported);
            // The history is reset after applying, so the imported recipe becomes the base state
            // and Undo cannot step back to the pre-import grid.
            ignoreJeiDelegate(lastScreen);
            resetCurrentHistory();
            status(imported.tierName + " recipe imported from JEI");
            System.out.println("[KRD v1.1] Imported Re:Avaritia recipe " + imported.recipeId
                    + " as " + imported.tierName);
            return null;
        } catch (Throwable t) {
            log("Re:Avaritia JEI import failed", t);
            return "Could not import this Re:Avaritia recipe";
        }
    }

    /**
     * Runs after the host screen has drawn. The type list is drawn every frame and an editor only
     * in its mode. If the needed mod is missing, the mode drops back to normal and nothing is
     * drawn. Any failure is logged rather than thrown, so the host render continues.
     */
    public static void afterRender(Object screen, Object graphics, int mouseX, int mouseY) {
        lastScreen = screen;
        try {
            updateTypeScroll(screen);
            drawTypeWindow(screen, graphics, mouseX, mouseY);
            if (customMode == MODE_AVARITIA) {
                if (!isAvaritiaInstalled()) {
                    customMode = MODE_NORMAL;
                    return;
                }
                drawAvaritiaEditor(screen, graphics, mouseX, mouseY);
            } else if (customMode == MODE_COMPRESSOR) {
                if (!isCompressorAvailable()) {
                    customMode = MODE_NORMAL;
                    return;
                }
                drawCompressorEditor(screen, graphics, mouseX, mouseY);
            }
        } catch (Throwable t) {
            log("Could not render optional recipe editor", t);
        }
    }

    /**
     * Returns true when the click is consumed. Hit tests run in a fixed order: the Avaritia
     * checkboxes (any button), then only the left button for the type list, bottom buttons, text
     * fields, Avaritia controls, grid, output, and finally the editor body. An earlier match
     * shadows any later region that overlaps it.
     */
    public static boolean editorMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        if (AvaritiaCheckboxes.handleMouseClicked(screen, mouseX, mouseY, button)) return true;
        if (button != 0) return false;
        lastScreen = screen;
        try {
            int type = typeButtonAt(screen, mouseX, mouseY);
            if (type >= 0) {
                activateType(screen, type);
                return true;
            }
            // A click in the type list viewport that misses every button is still swallowed, so it
            // does not reach whatever the host screen draws underneath.
            if (insideTypeViewport(screen, mouseX, mouseY)) return true;
            if (customMode == MODE_NORMAL) return false;

            Geometry g = geometry(screen);
            // These coordinates must match drawBottomButtons. With outerX 100 and outerW 400, the
            // export button sits at x 396, Redo at 342 and Undo at 288, all 27 px above the outer
            // bottom.
            int bottomY = intField(screen, "outerY") + intField(screen, "outerH") - 27;
            int outerX = intField(screen, "outerX");
            int rightButtonX = outerX + intField(screen, "outerW") - 104;
            int undoX = rightButtonX - 108;
            int redoX = rightButtonX - 54;
            if (contains(mouseX, mouseY, undoX, bottomY, 50, 20)) {
                undoCustom();
                return true;
            }
            if (contains(mouseX, mouseY, redoX, bottomY, 50, 20)) {
                redoCustom();
                return true;
            }
            if (contains(mouseX, mouseY, outerX + 94, bottomY, 70, 20)) {
                clearCurrentRecipe();
                // Clearing is pushed as a new history step, so Undo brings the cleared recipe
                // back.
                pushCurrentHistory();
                status(customMode == MODE_AVARITIA ? "Re:Avaritia recipe cleared" : "Create recipe cleared");
                return true;
            }
            if (contains(mouseX, mouseY, rightButtonX, bottomY, 96, 20)) {
                if (customMode == MODE_AVARITIA) exportAvaritiaRecipe(screen);
                else exportCompressorRecipe(screen);
                return true;
            }
            // The leftmost button, labelled as a JEI import in drawBottomButtons, only clears the
            // status line here.
            if (contains(mouseX, mouseY, outerX + 8, bottomY, 80, 20)) {
                status("");
                return true;
            }
            // Clicking the ID field focuses it and drops amount focus. It places the caret nearest
            // the click, measured from the text's 4-px inset, and collapses any selection by
            // setting the anchor equal to the caret.
            if (contains(mouseX, mouseY, g.idX, g.idY, g.idW, 19)) {
                amountFocused = false;
                amountSelectAll = false;
                recipeIdFocused = true;
                recipeIdCursor = cursorAtX(screen, currentRecipeId(),
                        (int) Math.floor(mouseX) - (g.idX + 4));
                recipeIdAnchor = recipeIdCursor;
                return true;
            }
            // Focusing the amount field selects it all, so the first digit typed replaces the old
            // amount.
            if (contains(mouseX, mouseY, g.amountX, g.amountY, g.amountW, 18)) {
                recipeIdFocused = false;
                amountFocused = true;
                amountSelectAll = true;
                return true;
            }
            // A click anywhere else in the editor drops focus from both text fields before the
            // grid and output are checked.
            recipeIdFocused = false;
            amountFocused = false;
            amountSelectAll = false;

            if (customMode == MODE_AVARITIA) {
                if (contains(mouseX, mouseY, g.removeX, g.removeY, 12, 12)) {
                    // The remove-original toggle only makes sense after an import, because only an
                    // import sets avaritiaOriginalId.
                    if (avaritiaOriginalId == null || avaritiaOriginalId.isBlank()) {
                        status("Import a JEI recipe first");
                        return true;
                    }
                    avaritiaRemoveOriginal = !avaritiaRemoveOriginal;
                    pushCurrentHistory();
                    status(avaritiaRemoveOriginal
                            ? "Original recipe will be removed"
                            : "Original recipe will be kept");
                    return true;
                }
                if (contains(mouseX, mouseY, g.tierX, g.tierY, g.tierW, 18)) {
                    // The tier cycles 1, 2, 3, 4 and back to 1. Dropping to a smaller tier clears
                    // every cell outside the new grid; the snapshot pushed next stores all 81
                    // cells, so Undo restores them.
                    avaritiaTier = avaritiaTier >= 4 ? 1 : avaritiaTier + 1;
                    clearOutsideActiveTier();
                    pushCurrentHistory();
                    status(tierName(avaritiaTier) + " tier (" + activeGridSize() + "x" + activeGridSize() + ")");
                    return true;
                }
            }

            // Pressing on a filled slot lifts its item out into the screen's drag state and
            // records the slot as the drag source. Pressing on an empty slot is consumed with no
            // effect.
            int slot = slotAt(g, mouseX, mouseY, activeGridSize());
            if (slot >= 0) {
                Object[] inputs = currentInputs();
                Object existing = inputs[slot];
                if (!isEmpty(screen, existing)) {
                    inputs[slot] = null;
                    setDragging(screen, existing);
                    customDragSource = slot;
                    customDragMode = customMode;
                }
                return true;
            }
            if (contains(mouseX, mouseY, g.outputX, g.outputY, g.outputSize, g.outputSize)) {
                Object existing = currentOutput();
                if (!isEmpty(screen, existing)) {
                    setCurrentOutput(null);
                    setDragging(screen, existing);
                    // 81 is the pseudo-index for the output slot, one past the last grid cell.
                    customDragSource = 81;
                    customDragMode = customMode;
                }
                return true;
            }

            // The remaining editor body down to 4 px above the search box swallows clicks, so they
            // do not fall through to the host screen's own widgets.
            int searchY = intField(screen, "searchY");
            if (contains(mouseX, mouseY, g.centerX, g.centerY,
                    g.centerW, Math.max(0, searchY - g.centerY - 4))) {
                return true;
            }
        } catch (Throwable t) {
            // Returning true after a failure keeps a half-handled click from also reaching the
            // host screen.
            log("Optional editor mouse click failed", t);
            return true;
        }
        return false;
    }

    /**
     * A drop on a slot stores a copy with its full count. A drop on the output stores count 1 and
     * moves the count into the amount field. A drop elsewhere puts an editor-sourced item back if
     * the mode has not changed. Drags from the host screen dropped elsewhere return false so the
     * screen handles them.
     */
    public static boolean editorMouseReleased(Object screen, double mouseX, double mouseY, int button) {
        if (button != 0 || customMode == MODE_NORMAL) return false;
        try {
            Geometry g = geometry(screen);
            Object dragging = getField(screen, "draggingStack");
            if (isEmpty(screen, dragging)) return false;
            int slot = slotAt(g, mouseX, mouseY, activeGridSize());
            if (slot >= 0) {
                currentInputs()[slot] = copyStack(dragging);
                finishDrag(screen);
                customDragSource = -1;
                customDragMode = MODE_NORMAL;
                pushCurrentHistory();
                return true;
            }
            if (contains(mouseX, mouseY, g.outputX, g.outputY, g.outputSize, g.outputSize)) {
                // Dropping a stack of 4 onto the output stores a one-item output stack and sets
                // the amount to 4.
                int count = Math.max(1, stackCount(dragging));
                Object output = copyStack(dragging);
                setStackCount(output, 1);
                setCurrentOutput(output);
                setCurrentOutputAmount(count);
                finishDrag(screen);
                customDragSource = -1;
                customDragMode = MODE_NORMAL;
                pushCurrentHistory();
                return true;
            }
            // Putting an item back where it came from restores the state from before the pickup,
            // so no history step is pushed. If the mode changed mid-drag, the item goes back into
            // neither editor.
            if (customDragSource >= 0) {
                if (customDragMode == customMode) {
                    if (customDragSource < 81) currentInputs()[customDragSource] = copyStack(dragging);
                    else setCurrentOutput(copyStack(dragging));
                }
                finishDrag(screen);
                customDragSource = -1;
                customDragMode = MODE_NORMAL;
                return true;
            }
        } catch (Throwable t) {
            log("Optional editor mouse release failed", t);
            return true;
        }
        return false;
    }

    /**
     * Bit 2 of the modifiers is read as control and bit 1 as shift. Undo, redo and leaving the
     * editor (key 256) are checked before any focus test, so they work with no field focused. The
     * caret and selection keys only run while the recipe ID field is focused.
     */
    public static boolean editorKeyPressed(Object screen, int key, int scan, int modifiers) {
        if (customMode == MODE_NORMAL) return false;
        boolean control = (modifiers & 2) != 0;
        boolean shift = (modifiers & 1) != 0;
        // Key 90 with control undoes, or redoes when shift is also held. Key 89 with control
        // always redoes.
        if (control && key == 90) {
            if (shift) redoCustom();
            else undoCustom();
            return true;
        }
        if (control && key == 89) {
            redoCustom();
            return true;
        }
        if (key == 256) {
            customMode = MODE_NORMAL;
            recipeIdFocused = false;
            amountFocused = false;
            return true;
        }
        // While the amount field is focused every key is consumed, so keys with no effect here do
        // not leak to the host screen.
        if (amountFocused) {
            if (control && key == 65) {
                amountSelectAll = true;
                return true;
            }
            // Both erase keys drop the last digit. For example, 25 becomes 2, and 7 becomes empty
            // and falls back to 1. With the field fully selected the text starts empty, so the
            // amount resets to 1.
            if (key == 259 || key == 261) {
                String text = amountSelectAll ? "" : String.valueOf(currentOutputAmount());
                if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
                setCurrentOutputAmount(text.isEmpty() ? 1 : parseAmount(text));
                amountSelectAll = false;
                pushCurrentHistory();
                return true;
            }
            if (key == 257 || key == 335) amountFocused = false;
            return true;
        }
        // An unfocused recipe ID lets the key go back to the host screen.
        if (!recipeIdFocused) return false;
        try {
            String value = currentRecipeId();
            // Control with key 65 selects the whole ID by putting the anchor at 0 and the caret at
            // the end.
            if (control && key == 65) {
                recipeIdAnchor = 0;
                recipeIdCursor = value.length();
                return true;
            }
            if (control && key == 67) {
                setClipboard(selectedText());
                return true;
            }
            // Cut copies the selection to the clipboard, then deletes it. Paste filters the
            // clipboard down to allowed ID characters, at most 128, before it replaces the
            // selection.
            if (control && key == 88) {
                setClipboard(selectedText());
                replaceSelection("");
                pushCurrentHistory();
                return true;
            }
            if (control && key == 86) {
                replaceSelection(filterId(getClipboard()));
                pushCurrentHistory();
                return true;
            }
            // Key 259 deletes the selection or the character before the caret. Key 261 deletes the
            // selection or the character after it.
            if (key == 259) {
                if (hasSelection()) replaceSelection("");
                else if (recipeIdCursor > 0) {
                    setCurrentRecipeId(value.substring(0, recipeIdCursor - 1) + value.substring(recipeIdCursor));
                    recipeIdCursor--;
                    recipeIdAnchor = recipeIdCursor;
                }
                pushCurrentHistory();
                return true;
            }
            if (key == 261) {
                if (hasSelection()) replaceSelection("");
                else if (recipeIdCursor < value.length()) {
                    setCurrentRecipeId(value.substring(0, recipeIdCursor) + value.substring(recipeIdCursor + 1));
                }
                pushCurrentHistory();
                return true;
            }
            // Key 263 moves the caret left and key 262 right, clamped to the text. Without shift
            // the anchor follows the caret, which collapses the selection; with shift it stays put
            // and the selection grows.
            if (key == 263 || key == 262) {
                recipeIdCursor = Math.max(0, Math.min(value.length(),
                        recipeIdCursor + (key == 263 ? -1 : 1)));
                if (!shift) recipeIdAnchor = recipeIdCursor;
                return true;
            }
            // Key 268 jumps to the start and key 269 to the end, and they follow the same shift
            // rule as the arrow keys.
            if (key == 268 || key == 269) {
                recipeIdCursor = key == 268 ? 0 : value.length();
                if (!shift) recipeIdAnchor = recipeIdCursor;
                return true;
            }
            if (key == 257 || key == 335) recipeIdFocused = false;
            return true;
        } catch (Throwable t) {
            log("Recipe ID key handling failed", t);
            return true;
        }
    }

    /**
     * In the amount field only digits count. A digit is appended, or replaces the amount when it
     * is fully selected, and parseAmount turns the text into a positive amount. In the ID field,
     * allowed characters replace the selection. The 128 limit is checked against the current
     * length, so typing over a selection is refused once the ID is full.
     */
    public static boolean editorCharTyped(Object screen, char character, int modifiers) {
        if (customMode == MODE_NORMAL) return false;
        if (amountFocused) {
            if (Character.isDigit(character)) {
                String text = amountSelectAll ? "" : String.valueOf(currentOutputAmount());
                setCurrentOutputAmount(parseAmount(text + character));
                amountSelectAll = false;
                pushCurrentHistory();
            }
            return true;
        }
        if (!recipeIdFocused) return false;
        if (isAllowedIdChar(character) && currentRecipeId().length() < 128) {
            replaceSelection(String.valueOf(character));
            pushCurrentHistory();
        }
        return true;
    }

    /**
     * Each wheel unit moves the target 34 px. A positive vertical amount moves toward the top
     * because the target shrinks. Only the target changes here; updateTypeScroll eases the drawn
     * offset over the next frames. Inside the viewport the event is always consumed, even when the
     * list fits and there is nothing to scroll.
     */
    public static boolean mouseScrolled(Object screen, double mouseX, double mouseY,
            double horizontalAmount, double verticalAmount) {
        try {
            if (!insideTypeViewport(screen, mouseX, mouseY)) return false;
            double max = maxTypeScroll(screen);
            if (max <= 0) {
                typeScroll = 0;
                typeScrollTarget = 0;
                return true;
            }
            typeScrollTarget = clamp(typeScrollTarget - verticalAmount * 34.0, 0, max);
            return true;
        } catch (Throwable t) {
            log("Recipe type smooth scrolling failed", t);
            return true;
        }
    }

    /**
     * The list has a 24-px header, a viewport inset by 3 px on each side, and 21-px buttons on a
     * 28-px pitch starting 29 px below the top. Buttons entirely outside the viewport are skipped
     * and the rest are scissor-clipped. A scrollbar appears only when the content is taller than
     * the viewport.
     */
    private static void drawTypeWindow(Object screen, Object graphics, int mouseX, int mouseY)
            throws Exception {
        int x = intField(screen, "leftX");
        int y = intField(screen, "leftY");
        int width = intField(screen, "leftW");
        int height = intField(screen, "leftH");
        fill(screen, graphics, x, y, x + width, y + height, 0xFF171B21);
        outline(screen, graphics, x, y, width, height, 0xFF5A636D);
        text(screen, graphics, "Recipe type", x + 7, y + 8, 0xFFD9DCE7);

        int viewportX = x + 3;
        int viewportY = y + 24;
        int viewportWidth = width - 6;
        int viewportHeight = Math.max(1, height - 29);
        enableScissor(graphics, viewportX, viewportY, viewportX + viewportWidth,
                viewportY + viewportHeight);
        try {
            int buttonX = x + 7;
            int buttonWidth = width - 14;
            int offset = (int) Math.round(typeScroll);
            for (int index = 0; index < typeCount(); index++) {
                int buttonY = y + 29 + index * 28 - offset;
                if (buttonY + 21 <= viewportY || buttonY >= viewportY + viewportHeight) continue;
                drawModeButton(screen, graphics, buttonX, buttonY, buttonWidth,
                        typeLabel(index), typeActive(index),
                        mouseX, mouseY, viewportY, viewportY + viewportHeight);
            }
        } finally {
            disableScissor(graphics);
        }

        double max = maxTypeScroll(screen);
        if (max > 0) {
            int trackX = x + width - 4;
            int trackY = viewportY + 2;
            int trackHeight = Math.max(8, viewportHeight - 4);
            fill(screen, graphics, trackX, trackY, trackX + 2, trackY + trackHeight, 0x663A424E);
            // The thumb length is proportional to the visible fraction and at least 12 px. With a
            // 100-px viewport and 171 px of content, the track is 96 px and the thumb round(96 *
            // 100 / 171) = 56 px. At the maximum scroll of 71 it sits 40 px down the track.
            int thumbHeight = Math.max(12, (int) Math.round(
                    trackHeight * (viewportHeight / (double) Math.max(viewportHeight, typeContentHeight()))));
            int thumbY = trackY + (int) Math.round(Math.max(0, trackHeight - thumbHeight) * (typeScroll / max));
            fill(screen, graphics, trackX, thumbY, trackX + 2, thumbY + thumbHeight, 0xFF8CA1BE);
        }
    }

    /**
     * Hover also requires the mouse to be inside the clip band, so a button partly hidden under
     * the header does not light up. The label is centred but never starts closer than 4 px to the
     * left edge.
     */
    private static void drawModeButton(Object screen, Object graphics, int x, int y, int width,
            String label, boolean active, int mouseX, int mouseY, int clipTop, int clipBottom)
            throws Exception {
        boolean hover = mouseY >= clipTop && mouseY < clipBottom && contains(mouseX, mouseY, x, y, width, 21);
        int fill = active ? 0xFF4E88BF : hover ? 0xFF3A4654 : 0xFF303843;
        int border = active ? 0xFF9ED0FF : hover ? 0xFF8292A5 : 0xFF606C79;
        int inner = active ? 0xFF72A8D8 : 0xFF424C58;
        fill(screen, graphics, x, y, x + width, y + 21, fill);
        outline(screen, graphics, x, y, width, 21, border);
        outline(screen, graphics, x + 1, y + 1, width - 2, 19, inner);
        text(screen, graphics, label, x + Math.max(4, (width - textWidth(screen, label)) / 2),
                y + 7, active ? 0xFFFFFFFF : 0xFFE2E7ED);
    }

    /**
     * Frame-rate independent easing moves the offset by 1 - exp(-15 * dt) of the remaining
     * distance. At 60 fps, dt is about 0.0167 s, so each frame covers about 22 %. dt is capped at
     * 0.05 s, about 53 %, so a stalled frame cannot jump the list. Within 0.04 px the offset snaps
     * to the target. A new screen instance restarts at the top.
     */
    private static void updateTypeScroll(Object screen) throws Exception {
        long now = System.nanoTime();
        if (typeScrollScreen != screen) {
            typeScrollScreen = screen;
            typeScroll = 0;
            typeScrollTarget = 0;
            typeScrollFrameNanos = now;
            return;
        }
        double max = maxTypeScroll(screen);
        // Both values are re-clamped every frame, so a list that got shorter, or a resized window,
        // never leaves the offset past the new maximum.
        typeScrollTarget = clamp(typeScrollTarget, 0, max);
        typeScroll = clamp(typeScroll, 0, max);
        if (typeScrollFrameNanos == 0L) typeScrollFrameNanos = now;
        double elapsed = Math.min(0.05, Math.max(0, (now - typeScrollFrameNanos) / 1_000_000_000.0));
        typeScrollFrameNanos = now;
        double factor = 1.0 - Math.exp(-15.0 * elapsed);
        typeScroll += (typeScrollTarget - typeScroll) * factor;
        if (Math.abs(typeScrollTarget - typeScroll) < 0.04) typeScroll = typeScrollTarget;
    }

    /**
     * This must describe the same rectangle as the viewport in drawTypeWindow and the height in
     * maxTypeScroll, or clicks and scrolling would disagree with what is drawn.
     */
    private static boolean insideTypeViewport(Object screen, double mouseX, double mouseY)
            throws Exception {
        return contains(mouseX, mouseY,
                intField(screen, "leftX") + 3,
                intField(screen, "leftY") + 24,
                intField(screen, "leftW") - 6,
                Math.max(1, intField(screen, "leftH") - 29));
    }

    /**
     * The viewport test comes first, so buttons scrolled under the header or below the window
     * cannot be clicked. The per-button rectangles use the same offset and pitch as
     * drawTypeWindow.
     */
    private static int typeButtonAt(Object screen, double mouseX, double mouseY) throws Exception {
        if (!insideTypeViewport(screen, mouseX, mouseY)) return -1;
        int x = intField(screen, "leftX");
        int y = intField(screen, "leftY");
        int width = intField(screen, "leftW");
        int offset = (int) Math.round(typeScroll);
        for (int index = 0; index < typeCount(); index++) {
            if (contains(mouseX, mouseY, x + 7, y + 29 + index * 28 - offset, width - 14, 21)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The list's entries, labels, active state and click behaviour are all defined by
     * CompactCompressorLayout; this class only lays out and scrolls them.
     */
    private static void activateType(Object screen, int index) throws Exception {
        CompactCompressorLayout.activateType(screen, index);
    }

    private static int typeCount() { return CompactCompressorLayout.typeCount(); }
    private static String typeLabel(int index) { return CompactCompressorLayout.typeLabel(index); }
    private static boolean typeActive(int index) { return CompactCompressorLayout.typeActive(index); }

    private static int vanillaMode() {
        try {
            Field field = field(RecipeEditorLogic.class, "currentMode");
            return field.getInt(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Content height is 5 px top padding, a 28-px pitch between buttons, the last 21-px button,
     * and 5 px bottom padding. Example: 6 types gives 5 + 140 + 21 + 5 = 171. When create is
     * loaded, CreateCraftingEditor's Create Crafting button follows the last type and counts as one more.
     */
    private static int typeContentHeight() {
        int count = typeCount() + (CreateCraftingEditor.isCreateInstalled() ? 1 : 0);
        return count <= 0 ? 0 : 5 + (count - 1) * 28 + 21 + 5;
    }

    /**
     * For example, leftH 129 gives a 100-px viewport; with 171 px of content the list can scroll
     * 71 px. Content that fits gives 0, which hides the scrollbar.
     */
    private static double maxTypeScroll(Object screen) throws Exception {
        int height = Math.max(1, intField(screen, "leftH") - 29);
        return Math.max(0, typeContentHeight() - height);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Scissor calls are looked up by name and parameter count on the graphics object. A failed
     * call is ignored, so drawing simply continues unclipped.
     */
    private static void enableScissor(Object graphics, int x1, int y1, int x2, int y2) {
        try {
            method(graphics.getClass(), "enableScissor", 4).invoke(graphics, x1, y1, x2, y2);
        } catch (Throwable ignored) {
        }
    }

    private static void disableScissor(Object graphics) {
        try {
            method(graphics.getClass(), "disableScissor", 0).invoke(graphics);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The editor body is clipped between centerY and 4 px above the search box. The bottom
     * buttons, tooltip and dragged item are drawn after the clip is removed, so they are never cut
     * off. Cells use the same row * 9 + column indexing as slotAt.
     */
    private static void drawAvaritiaEditor(Object screen, Object graphics, int mouseX, int mouseY)
            throws Exception {
        Geometry g = geometry(screen);
        int searchY = intField(screen, "searchY");
        int clipBottom = Math.max(g.centerY + 1, searchY - 4);
        enableScissor(graphics, g.centerX, g.centerY, g.centerX + g.centerW, clipBottom);
        try {
            drawEditorBackground(screen, graphics, g);
            drawEditorHeader(screen, graphics, g, "Re:Avaritia Crafting");
            drawRecipeId(screen, graphics, g, avaritiaRecipeId);

            int gridSize = activeGridSize();
            previewButton(screen, graphics, g.tierX, g.tierY, g.tierW, 18, true);
            String label = tierName(avaritiaTier) + "  " + gridSize + "x" + gridSize;
            text(screen, graphics, label,
                    g.tierX + Math.max(3, (g.tierW - textWidth(screen, label)) / 2),
                    g.tierY + 6, 0xFFFFFFFF);

            // The item scale and inset come from the slot size chosen in geometry, so smaller
            // tiers with larger slots draw items closer to full size.
            float gridScale = gridItemScale(g);
            int gridInset = gridItemOffset(g, gridScale);
            for (int row = 0; row < gridSize; row++) {
                for (int column = 0; column < gridSize; column++) {
                    int index = row * 9 + column;
                    int x = g.gridX + column * (g.slot + g.gap);
                    int y = g.gridY + row * (g.slot + g.gap);
                    boolean hover = contains(mouseX, mouseY, x, y, g.slot, g.slot);
                    compactSlot(screen, graphics, x, y, g.slot, hover);
                    Object stack = AVARITIA_INPUTS[index];
                    if (!isEmpty(screen, stack)) {
                        renderScaledItem(screen, graphics, stack, x + gridInset, y + gridInset, gridScale);
                    }
                }
            }
            drawRemoveOriginal(screen, graphics, g,
                    avaritiaOriginalId != null && !avaritiaOriginalId.isBlank(), avaritiaRemoveOriginal);
            drawOutput(screen, graphics, g, avaritiaOutput, avaritiaOutputAmount, mouseX, mouseY);
            drawStatus(screen, graphics, g);
        } finally {
            disableScissor(graphics);
        }

        // The tooltip and dragged item come last so they sit above everything else the editor drew
        // this frame.
        drawBottomButtons(screen, graphics, "Export Avaritia", true);
        drawEditorTooltip(screen, graphics, g, mouseX, mouseY, AVARITIA_INPUTS, activeGridSize());
        drawDraggedStack(screen, graphics, mouseX, mouseY);
    }

    static void drawCompressorEditor(Object screen, Object graphics, int mouseX, int mouseY)
            throws Exception {
        CompactCompressorLayout.drawCompressorEditor(screen, graphics, mouseX, mouseY);
    }

    /**
     * The background is at least 190 px tall even when the search box sits higher; the clip in
     * drawAvaritiaEditor then cuts it at the search box.
     */
    private static void drawEditorBackground(Object screen, Object graphics, Geometry g) throws Exception {
        int searchY = intField(screen, "searchY");
        int bottom = Math.max(g.centerY + 190, searchY - 4);
        fill(screen, graphics, g.centerX, g.centerY, g.centerX + g.centerW, bottom, 0xFF171C25);
        outline(screen, graphics, g.centerX, g.centerY, g.centerW, bottom - g.centerY, 0xFF5A6D8A);
    }

    /**
     * The title is centred in the space to the right of a 78-px column reserved for the "Recipe
     * ID" label, and never starts left of that column.
     */
    private static void drawEditorHeader(Object screen, Object graphics, Geometry g, String title)
            throws Exception {
        int y = g.centerY + 15;
        text(screen, graphics, "Recipe ID", g.idX, y, 0xFFCAD5E4);
        int centerStart = g.idX + 78;
        int centerWidth = Math.max(1, g.idX + g.idW - centerStart);
        text(screen, graphics, title,
                centerStart + Math.max(0, (centerWidth - textWidth(screen, title)) / 2), y, 0xFFE8F1FF);
    }

    /**
     * The ID text scrolls sideways: visibleTextStart picks the first visible character so the
     * caret stays within the field. Selection ends before that start are clamped to it, and widths
     * are measured from there.
     */
    private static void drawRecipeId(Object screen, Object graphics, Geometry g, String value)
            throws Exception {
        field(screen, graphics, g.idX, g.idY, g.idW, 19);
        enableScissor(graphics, g.idX + 2, g.idY + 2, g.idX + g.idW - 2, g.idY + 17);
        try {
            int start = visibleTextStart(screen, value, recipeIdCursor, g.idW - 9);
            String visible = value.substring(start);
            if (recipeIdFocused && hasSelection()) {
                int left = Math.max(start, Math.min(recipeIdCursor, recipeIdAnchor));
                int right = Math.max(start, Math.max(recipeIdCursor, recipeIdAnchor));
                int selectionStart = g.idX + 4 + textWidth(screen, value.substring(start, Math.min(left, value.length())));
                int selectionEnd = g.idX + 4 + textWidth(screen, value.substring(start, Math.min(right, value.length())));
                fill(screen, graphics, selectionStart, g.idY + 3, selectionEnd, g.idY + 16, 0xFF315A83);
            }
            text(screen, graphics, visible, g.idX + 4, g.idY + 6, 0xFFFFFFFF);
            // The caret blinks with a one-second period, shown during even half-second intervals
            // of the wall clock.
            if (recipeIdFocused && ((System.currentTimeMillis() / 500L) & 1L) == 0L) {
                int caret = Math.max(start, Math.min(recipeIdCursor, value.length()));
                int caretX = g.idX + 4 + textWidth(screen, value.substring(start, caret));
                fill(screen, graphics, caretX, g.idY + 3, caretX + 1, g.idY + 16, 0xFFFFFFFF);
            }
        } finally {
            disableScissor(graphics);
        }
    }

    private static void drawRemoveOriginal(Object screen, Object graphics, Geometry g,
            boolean available, boolean remove) throws Exception {
    }

    /**
     * The arrow is drawn 30 px left of the output slot, which geometry leaves room for. The item
     * is scaled to fit the slot less 4 px but never above 1.0. For a 22-px slot, 18 / 16 caps at
     * 1.0 and the item is inset (22 - 16) / 2 = 3 px. The amount shown is at least 1.
     */
    private static void drawOutput(Object screen, Object graphics, Geometry g, Object output,
            int amount, int mouseX, int mouseY) throws Exception {
        drawArrow(screen, graphics, g.outputX - 30, g.outputY + 6);
        String outputLabel = "Output";
        text(screen, graphics, outputLabel, g.outputX + g.outputSize / 2 - textWidth(screen, outputLabel) / 2,
                g.outputY - 13, 0xFFCAD5E4);
        compactSlot(screen, graphics, g.outputX, g.outputY, g.outputSize,
                contains(mouseX, mouseY, g.outputX, g.outputY, g.outputSize, g.outputSize));
        if (!isEmpty(screen, output)) {
            float scale = Math.min(1.0F, (g.outputSize - 4) / 16.0F);
            int offset = Math.max(2, (g.outputSize - Math.round(16.0F * scale)) / 2);
            renderScaledItem(screen, graphics, output, g.outputX + offset, g.outputY + offset, scale);
        }

        field(screen, graphics, g.amountX, g.amountY, g.amountW, 18);
        if (amountFocused) outline(screen, graphics, g.amountX, g.amountY, g.amountW, 18, 0xFF9ED0FF);
        String value = String.valueOf(Math.max(1, amount));
        text(screen, graphics, value, g.amountX + Math.max(3, (g.amountW - textWidth(screen, value)) / 2),
                g.amountY + 6, 0xFFFFFFFF);
    }

    /**
     * These positions must match the hit tests in editorMouseClicked. Undo and Redo are drawn
     * highlighted only when canUndoCustom or canRedoCustom allows the step. showJeiImport only
     * changes the left button's label.
     */
    private static void drawBottomButtons(Object screen, Object graphics, String exportLabel,
            boolean showJeiImport) throws Exception {
        int bottomY = intField(screen, "outerY") + intField(screen, "outerH") - 27;
        int outerX = intField(screen, "outerX");
        int rightButtonX = outerX + intField(screen, "outerW") - 104;
        int undoX = rightButtonX - 108;
        int redoX = rightButtonX - 54;
        previewButton(screen, graphics, outerX + 8, bottomY, 80, 20, false);
        text(screen, graphics, showJeiImport ? "JEI + Import" : "Import JEI", outerX + 17,
                bottomY + 7, 0xFF888E98);
        previewButton(screen, graphics, outerX + 94, bottomY, 70, 20, false);
        text(screen, graphics, "Clear", outerX + 113, bottomY + 7, 0xFFD9DEE7);
        previewButton(screen, graphics, undoX, bottomY, 50, 20, canUndoCustom());
        text(screen, graphics, "Undo", undoX + 13, bottomY + 7, canUndoCustom() ? 0xFFFFFFFF : 0xFF888E98);
        previewButton(screen, graphics, redoX, bottomY, 50, 20, canRedoCustom());
        text(screen, graphics, "Redo", redoX + 13, bottomY + 7, canRedoCustom() ? 0xFFFFFFFF : 0xFF888E98);
        previewButton(screen, graphics, rightButtonX, bottomY, 96, 20, true);
        text(screen, graphics, exportLabel, rightButtonX + Math.max(5, (96 - textWidth(screen, exportLabel)) / 2),
                bottomY + 7, 0xFFFFFFFF);
    }

    private static void drawStatus(Object screen, Object graphics, Geometry g) throws Exception {
        // A message stays visible for six seconds after status() sets it; an empty message draws
        // nothing.
        if (!status.isEmpty() && System.currentTimeMillis() < statusUntil) {
            int searchY = intField(screen, "searchY");
            // The editors clip their body at this bottom, so the line sits inside the clip.
            int bottomLimit = Math.max(g.centerY + 1, searchY - 4);
            text(screen, graphics, status, g.centerX + 12, bottomLimit - 17, 0xFF9ED0FF);
        }
    }

    private static void drawDraggedStack(Object screen, Object graphics, int mouseX, int mouseY)
            throws Exception {
        Object dragging = getField(screen, "draggingStack");
        // The 16-px item is offset by 8 px so it is centred on the cursor.
        if (!isEmpty(screen, dragging)) renderScaledItem(screen, graphics, dragging, mouseX - 8, mouseY - 8, 1.0F);
    }

    /**
     * The layout is recomputed from the screen's fields on every call and depends on the active
     * grid size, so a tier change resizes the slots. With centerW 300 and ample height, the grid
     * area is 143 px wide. A 9x9 grid gets 15-px slots filling it, while 3x3 caps at 18-px slots
     * (56 px) and is centred 43 px in.
     */
    private static Geometry geometry(Object screen) throws Exception {
        Geometry g = new Geometry();
        g.centerX = intField(screen, "centerX");
        g.centerY = intField(screen, "centerY");
        g.centerW = intField(screen, "centerW");
        g.idX = g.centerX + 12;
        g.idY = g.centerY + 26;
        g.idW = Math.max(150, g.centerW - 24);

        g.gap = 1;
        g.gridY = g.centerY + 55;
        int gridSize = activeGridSize();
        // The grid may extend down to whichever is higher: 8 px above the search box or 34 px
        // above the outer bottom, which keeps it above the 27-px button row.
        int gridBottom = Math.min(intField(screen, "searchY") - 8,
                intField(screen, "outerY") + intField(screen, "outerH") - 34);
        int availableHeight = gridBottom - g.gridY;
        int targetGridWidth = Math.max(90, Math.min(143, g.centerW - 145));
        int slotFromHeight = (availableHeight - (gridSize - 1) * g.gap) / gridSize;
        int slotFromWidth = (targetGridWidth - (gridSize - 1) * g.gap) / gridSize;
        g.slot = Math.max(9, Math.min(18, Math.min(slotFromHeight, slotFromWidth)));
        int gridWidth = gridSize * g.slot + (gridSize - 1) * g.gap;
        g.gridAreaX = g.centerX + 8;
        g.gridAreaW = targetGridWidth;
        g.gridX = g.gridAreaX + Math.max(0, (targetGridWidth - gridWidth) / 2);

        // The sidebar starts 8 px right of the grid area and is at least 82 px wide. With centerW
        // 300 it is 133 px: the output slot is min(28, max(22, 44)) = 28 px at 52 px in, and the
        // amount field is 48 px wide, centred below it.
        int sidebarX = g.gridAreaX + targetGridWidth + 8;
        int sidebarWidth = Math.max(82, g.centerX + g.centerW - 8 - sidebarX);
        g.tierX = sidebarX;
        g.tierY = g.gridY;
        g.tierW = sidebarWidth;
        g.removeX = sidebarX;
        g.removeY = g.tierY + 24;

        g.outputSize = Math.min(28, Math.max(22, sidebarWidth / 3));
        g.outputX = sidebarX + Math.max(30, (sidebarWidth - g.outputSize) / 2);
        g.outputY = g.removeY + 34;
        g.amountW = Math.max(34, Math.min(48, sidebarWidth - 14));
        g.amountX = g.outputX + g.outputSize / 2 - g.amountW / 2;
        g.amountY = g.outputY + g.outputSize + 9;
        return g;
    }

    /**
     * Items are scaled to (slot - 3) / 16, clamped to 0.5-1.0. A 15-px slot gives 0.75, a 12-px
     * item inset (15 - 12) / 2 = 1 px; a 9-px slot clamps to 0.5, an 8-px item with the minimum
     * 1-px inset.
     */
    private static float gridItemScale(Geometry g) {
        return Math.max(0.5F, Math.min(1.0F, (g.slot - 3) / 16.0F));
    }

    private static int gridItemOffset(Geometry g, float scale) {
        int rendered = Math.max(1, Math.round(16.0F * scale));
        return Math.max(1, (g.slot - rendered) / 2);
    }

    /**
     * The result is a 9-stride index into the 81-cell arrays, or -1 for points outside the active
     * grid or in the 1-px gaps. Negative offsets are rejected before dividing, because integer
     * division would map -5 to column 0. With 15-px slots the pitch is 16: x offset 33 hits column
     * 2, but 31 falls in the gap after column 1.
     */
    private static int slotAt(Geometry g, double mouseX, double mouseY, int gridSize) {
        int localX = (int) Math.floor(mouseX) - g.gridX;
        int localY = (int) Math.floor(mouseY) - g.gridY;
        if (localX < 0 || localY < 0) return -1;
        int pitch = g.slot + g.gap;
        int column = localX / pitch;
        int row = localY / pitch;
        if (column < 0 || column >= gridSize || row < 0 || row >= gridSize) return -1;
        if (localX % pitch >= g.slot || localY % pitch >= g.slot) return -1;
        return row * 9 + column;
    }

    /**
     * Checks run in order: a recipe ID that still has a colon after normalising, then an output,
     * then at least one ingredient. Each failure only sets a status. An amount of 1 writes the
     * output as a quoted ID; 3 diamonds becomes Item.of('minecraft:diamond', 3). An existing
     * script file is never overwritten. Any exception becomes a status naming the exception class.
     */
    private static void exportAvaritiaRecipe(Object screen) {
        try {
            String recipeId = normalizeRecipeId(avaritiaRecipeId);
            if (recipeId.isEmpty() || !recipeId.contains(":")) {
                status("Recipe ID must look like kubejs:recipe_name");
                return;
            }
            if (isEmpty(screen, avaritiaOutput)) {
                status("Add an output item first");
                return;
            }
            PatternData data = buildPattern(screen, AVARITIA_INPUTS, activeGridSize());
            if (data == null) return;

            String outputId = stackId(screen, avaritiaOutput);
            String output = avaritiaOutputAmount <= 1
                    ? "'" + escapeJs(outputId) + "'"
                    : "Item.of('" + escapeJs(outputId) + "', " + avaritiaOutputAmount + ")";
            StringBuilder recipe = new StringBuilder();
            recipe.append("ServerEvents.recipes(event => {\n");
            if (avaritiaRemoveOriginal && avaritiaOriginalId != null && !avaritiaOriginalId.isBlank()) {
                recipe.append("  event.remove({ id: '").append(escapeJs(avaritiaOriginalId)).append("' })\n");
            }
            recipe.append("  const { avaritia } = event.recipes\n");
            recipe.append("  avaritia.shaped_table(\n");
            recipe.append("    ").append(avaritiaTier).append(",\n");
            recipe.append("    ").append(output).append(",\n");
            recipe.append("    [\n").append(data.pattern).append("\n    ],\n");
            recipe.append("    {\n").append(data.keyMap).append("\n    }\n");
            recipe.append("  ).id('").append(escapeJs(recipeId)).append("')\n");
            recipe.append("})\n");

            // The file name replaces ':' and '/' with '_', so kubejs:tools/pick is written as
            // Krd.kubejs_tools_pick.js in kubejs/server_scripts under the game directory.
            Path target = scriptTarget(recipeId);
            if (Files.exists(target)) {
                status("Recipe ID already exists");
                return;
            }
            Files.createDirectories(target.getParent());
            Files.writeString(target, recipe.toString(), StandardCharsets.UTF_8);
            status("Re:Avaritia recipe exported: " + target.getFileName());
            System.out.println("[KRD v1.1] Exported Re:Avaritia recipe to " + target);
        } catch (Throwable t) {
            status("Re:Avaritia export failed: " + t.getClass().getSimpleName());
            log("Re:Avaritia export failed", t);
        }
    }

    static void exportCompressorRecipe(Object screen) {
        CompactCompressorLayout.exportCompressorRecipe(screen);
    }

    /**
     * The pattern is cropped to the bounding box of filled cells inside the active grid. Empty
     * cells become spaces, and each distinct item ID gets the next symbol in row-major first-seen
     * order. The LinkedHashMap keeps the key lines in that same order. Filled cells at (2,3) and
     * (3,4) with two different items give the rows 'A ' and ' B'.
     */
    private static PatternData buildPattern(Object screen, Object[] inputs, int gridSize)
            throws Exception {
        int top = gridSize;
        int left = gridSize;
        int bottom = -1;
        int right = -1;
        for (int row = 0; row < gridSize; row++) {
            for (int column = 0; column < gridSize; column++) {
                if (!isEmpty(screen, inputs[row * 9 + column])) {
                    top = Math.min(top, row);
                    bottom = Math.max(bottom, row);
                    left = Math.min(left, column);
                    right = Math.max(right, column);
                }
            }
        }
        // bottom stays -1 only when no cell in the active grid holds an item.
        if (bottom < 0) {
            status("Add at least one ingredient");
            return null;
        }

        Map<String, Character> symbols = new LinkedHashMap<>();
        StringBuilder rows = new StringBuilder();
        for (int row = top; row <= bottom; row++) {
            if (row > top) rows.append(",\n");
            rows.append("      '");
            for (int column = left; column <= right; column++) {
                Object stack = inputs[row * 9 + column];
                if (isEmpty(screen, stack)) {
                    rows.append(' ');
                } else {
                    String id = stackId(screen, stack);
                    Character symbol = symbols.get(id);
                    if (symbol == null) {
                        // The export stops with a status once every symbol is taken, rather than
                        // reusing a symbol for a different item.
                        if (symbols.size() >= SYMBOLS.length()) {
                            status("Too many unique ingredients");
                            return null;
                        }
                        symbol = SYMBOLS.charAt(symbols.size());
                        symbols.put(id, symbol);
                    }
                    rows.append(symbol.charValue());
                }
            }
            rows.append("'");
        }
        StringBuilder keys = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, Character> entry : symbols.entrySet()) {
            if (index++ > 0) keys.append(",\n");
            keys.append("      '").append(escapeJs(String.valueOf(entry.getValue())))
                    .append("': '").append(escapeJs(entry.getKey())).append("'");
        }
        return new PatternData(rows.toString(), keys.toString());
    }

    private static Path scriptTarget(String recipeId) {
        return gameDirectory()
                .resolve("kubejs")
                .resolve("server_scripts")
                .resolve("Krd." + recipeId.replace(':', '_').replace('/', '_') + ".js");
    }

    /**
     * The recipe ID falls back to a fixed kubejs ID when none can be found. Ingredients read from
     * the recipe object are preferred to the JEI layout's input slots. The output is the first
     * non-empty OUTPUT slot, falling back to the recipe's own output; with none the import fails
     * and null is returned. Items fill the 81-cell array row-major at the source width.
     */
    private static AvaritiaImport readAvaritiaRecipe(Object recipeView, Object recipe,
            Object recipeLayout) throws Exception {
        String id = findRecipeId(recipeView, recipe);
        if (id == null || id.isBlank()) id = "kubejs:imported_avaritia_recipe";

        int declaredWidth = positiveInt(recipe, "getWidth", "width");
        int declaredHeight = positiveInt(recipe, "getHeight", "height");
        List<Object> recipeIngredients = readRecipeIngredients(recipe);
        Object output = null;
        List<Object> layoutInputs = new ArrayList<>();
        for (Object slotView : asList(invoke(recipeLayout, "getSlotViews"))) {
            String role = String.valueOf(invoke(slotView, "getRole"));
            Object stack = optionalValue(invoke(slotView, "getDisplayedItemStack"));
            // Slot roles are matched by the suffix of their string form. Input slots are kept even
            // when empty, so their positions still line up with the grid.
            if (role.endsWith("INPUT")) layoutInputs.add(copyStack(stack));
            else if (role.endsWith("OUTPUT") && output == null && !isEmptyStack(stack)) {
                output = copyStack(stack);
            }
        }
        if (isEmptyStack(output)) output = readRecipeOutput(recipe);
        if (isEmptyStack(output)) return null;

        // The output's count moves into the amount and the stack itself is set to 1, matching what
        // a drop on the output slot does.
        int amount = Math.max(1, stackCount(output));
        setStackCount(output, 1);
        int tier = detectAvaritiaTier(recipeView, recipe, declaredWidth, declaredHeight,
                !recipeIngredients.isEmpty() ? recipeIngredients.size() : layoutInputs.size());
        int tierGridSize = tier * 2 + 1;
        Object[] imported = new Object[81];
        List<Object> ingredients = !recipeIngredients.isEmpty() ? recipeIngredients : layoutInputs;
        // Without a declared width, the width is guessed from the ingredient count and the height
        // is derived from it. For 30 ingredients, inferGridSize gives 5 and the height is ceil(30
        // / 5) = 6. With no ingredients at all the height falls back to the tier's grid size.
        int sourceWidth = declaredWidth > 0 ? declaredWidth : inferGridSize(ingredients.size(), declaredWidth, declaredHeight);
        int sourceHeight = declaredHeight > 0 ? declaredHeight
                : (sourceWidth > 0 ? (int) Math.ceil(ingredients.size() / (double) sourceWidth) : tierGridSize);
        if (sourceWidth <= 0) sourceWidth = tierGridSize;
        if (sourceHeight <= 0) sourceHeight = tierGridSize;
        int copyWidth = Math.min(9, sourceWidth);
        int copyHeight = Math.min(9, sourceHeight);
        // Copying stops after copyWidth * copyHeight items, so with both capped at 9 nothing lands
        // beyond the 9x9 array.
        for (int index = 0; index < ingredients.size() && index < copyWidth * copyHeight; index++) {
            int row = index / copyWidth;
            int column = index % copyWidth;
            if (row >= 9 || column >= 9) continue;
            imported[row * 9 + column] = copyStack(ingredients.get(index));
        }
        return new AvaritiaImport(id, imported, output, amount, tier, tierName(tier));
    }

    /**
     * Every stack is copied, so editing the grid never changes the import record. The imported ID
     * becomes both the editable ID and the original ID for the remove toggle, which starts off.
     * Cells outside the detected tier's grid are cleared last. The caller resets the history
     * afterwards.
     */
    private static void applyAvaritiaImport(AvaritiaImport imported) {
        for (int index = 0; index < 81; index++) AVARITIA_INPUTS[index] = copyStack(imported.inputs[index]);
        avaritiaOutput = copyStack(imported.output);
        avaritiaOutputAmount = imported.outputAmount;
        avaritiaTier = imported.tier;
        avaritiaRecipeId = imported.recipeId;
        avaritiaOriginalId = imported.recipeId;
        avaritiaRemoveOriginal = false;
        customMode = MODE_AVARITIA;
        recipeIdFocused = false;
        amountFocused = false;
        recipeIdCursor = avaritiaRecipeId.length();
        recipeIdAnchor = recipeIdCursor;
        clearOutsideActiveTier();
    }

    /**
     * Classification is plain substring matching on the combined, lower-cased description text,
     * and it requires "avaritia". Shapeless, compressor and catalyst words are tested before
     * shaped, table and craft, so a description with both groups counts as unsupported. With no
     * decisive word, the recipe is treated as shaped only while the Avaritia editor is already
     * open.
     */
    private static RecipeKind classifyRecipe(Object view, Object recipe) {
        String combined = (describe(view) + " " + describe(recipe)).toLowerCase();
        if (!combined.contains("avaritia")) return RecipeKind.NOT_AVARITIA;
        if (combined.contains("shapeless") || combined.contains("compressor") || combined.contains("catalyst")) {
            return RecipeKind.AVARITIA_OTHER;
        }
        if (combined.contains("shaped") || combined.contains("table") || combined.contains("craft")) {
            return RecipeKind.AVARITIA_SHAPED;
        }
        return customMode == MODE_AVARITIA ? RecipeKind.AVARITIA_SHAPED : RecipeKind.AVARITIA_OTHER;
    }

    /**
     * An explicit tier of 1-4 from a method or field wins; any other value falls through. Keywords
     * are then checked in order (sculk/skulk 1, nether 2, ender or end table 3, extreme 4), so
     * text with both "nether" and "ender" gives 2. Otherwise the grid size is inferred: 49
     * ingredients gives 7, which is tier 3.
     */
    private static int detectAvaritiaTier(Object view, Object recipe, int width, int height,
            int ingredientCount) {
        int explicit = positiveInt(recipe, "getTier", "tier", "getLevel", "level",
                "getTableTier", "tableTier");
        if (explicit >= 1 && explicit <= 4) return explicit;
        String combined = (describe(view) + " " + describe(recipe)).toLowerCase();
        if (combined.contains("sculk") || combined.contains("skulk")) return 1;
        if (combined.contains("nether")) return 2;
        if (combined.contains("ender") || combined.contains("end_craft") || combined.contains("end craft") || combined.contains("end_table")) return 3;
        if (combined.contains("extreme") || combined.contains("shaped_extreme_craft")) return 4;
        int grid = inferGridSize(ingredientCount, width, height);
        if (grid <= 3) return 1;
        if (grid <= 5) return 2;
        if (grid <= 7) return 3;
        return 4;
    }

    /**
     * Names are tried in order, and the first one returning a non-empty collection wins; a name
     * that fails to resolve moves on to the next. Each entry is reduced to one representative
     * stack or null, so empty positions keep their place in the grid.
     */
    private static List<Object> readRecipeIngredients(Object recipe) {
        for (String name : new String[] {"getIngredients", "ingredients", "getInputs", "inputs", "getInput", "input"}) {
            try {
                List<?> values = asList(invokeOptional(recipe, name));
                if (values.isEmpty()) continue;
                ArrayList<Object> out = new ArrayList<>();
                for (Object ingredient : values) out.add(firstIngredientStack(ingredient));
                return out;
            } catch (Throwable ignored) {
            }
        }
        return new ArrayList<>();
    }

    /**
     * A value that answers both getItem and getCount is taken as a stack and copied. Otherwise the
     * first non-empty stack from its matching-item lists is used. Empty values and ingredients
     * with no matching items give null.
     */
    private static Object firstIngredientStack(Object ingredient) {
        Object value = optionalValue(ingredient);
        if (value == null || isEmptyStack(value)) return null;
        if (invokeOptional(value, "getItem") != null && invokeOptional(value, "getCount") != null) {
            return copyStack(value);
        }
        for (String name : new String[] {"getItems", "getItemStacks", "getMatchingStacks", "getStacks"}) {
            try {
                for (Object candidate : asList(invokeOptional(value, name))) {
                    Object stack = optionalValue(candidate);
                    if (!isEmptyStack(stack)) return copyStack(stack);
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The first name that yields a non-empty stack is used, and the result is copied so the
     * recipe's own stack is never changed.
     */
    private static Object readRecipeOutput(Object recipe) {
        for (String name : new String[] {"getResultItem", "getOutput", "result", "output"}) {
            try {
                Object stack = optionalValue(invokeOptional(recipe, name));
                if (!isEmptyStack(stack)) return copyStack(stack);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The text combines the class name, toString, and the class and toString of any type or
     * serializer object. classifyRecipe and detectAvaritiaTier search this text for keywords.
     */
    private static String describe(Object value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.getClass().getName()).append(' ').append(String.valueOf(value));
        for (String name : new String[] {"getType", "getSerializer", "type", "serializer"}) {
            try {
                Object part = invokeOptional(value, name);
                if (part != null) out.append(' ').append(part.getClass().getName()).append(' ').append(part);
            } catch (Throwable ignored) {
            }
        }
        return out.toString();
    }

    /**
     * Wrappers are peeled for up to four levels, trying value/getRecipe/recipe methods before
     * value/recipe fields. A step that yields null or the same object stops the walk. A view
     * holding a holder whose value() returns the recipe ends on the recipe itself.
     */
    private static Object unwrapRecipe(Object value) {
        Object current = value;
        for (int depth = 0; depth < 4 && current != null; depth++) {
            Object next = null;
            for (String name : new String[] {"value", "getRecipe", "recipe"}) {
                try {
                    Object candidate = invokeOptional(current, name);
                    if (candidate != null && candidate != current) {
                        next = candidate;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            if (next == null) {
                for (String name : new String[] {"value", "recipe"}) {
                    try {
                        Object candidate = field(current.getClass(), name).get(current);
                        if (candidate != null && candidate != current) {
                            next = candidate;
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (next == null) break;
            current = next;
        }
        return current;
    }

    /**
     * The view is searched before the recipe, and methods before fields. Only values whose text
     * looks like a namespaced ID are accepted, so a descriptive toString is skipped.
     */
    private static String findRecipeId(Object view, Object recipe) {
        for (Object target : new Object[] {view, recipe}) {
            if (target == null) continue;
            for (String name : new String[] {"id", "getId", "getRecipeId"}) {
                try {
                    String id = resourceString(invokeOptional(target, name));
                    if (id != null) return id;
                } catch (Throwable ignored) {
                }
            }
            for (String name : new String[] {"id", "recipeId"}) {
                try {
                    String id = resourceString(field(target.getClass(), name).get(target));
                    if (id != null) return id;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * The text must be lower-case namespace:path with letters, digits, underscores, dots and
     * dashes, plus slashes in the path. minecraft:stick passes; a string with spaces or capitals
     * is rejected.
     */
    private static String resourceString(Object value) {
        if (value == null) return null;
        String text = String.valueOf(value).trim();
        return text.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? text : null;
    }

    /**
     * Counts map to the largest odd square they fill, so 10 ingredients still gives 3. Below 9,
     * the longest declared side is rounded up to an odd size, so a width of 6 gives 7.
     */
    private static int inferGridSize(int count, int width, int height) {
        if (count >= 81) return 9;
        if (count >= 49) return 7;
        if (count >= 25) return 5;
        if (count >= 9) return 3;
        int longest = Math.max(width, height);
        if (longest > 7) return 9;
        if (longest > 5) return 7;
        if (longest > 3) return 5;
        return 3;
    }

    private static void enterMode(int mode) {
        customMode = mode;
        recipeIdFocused = false;
        amountFocused = false;
        recipeIdCursor = currentRecipeId().length();
        recipeIdAnchor = recipeIdCursor;
        ensureCurrentHistory();
    }

    /**
     * The compressor grid is always treated as the full 9x9.
     */
    private static int activeGridSize() {
        return customMode == MODE_AVARITIA ? avaritiaTier * 2 + 1 : 9;
    }

    /**
     * Every mode other than Avaritia, including MODE_NORMAL, reaches the compressor fields through
     * these accessors.
     */
    private static Object[] currentInputs() {
        return customMode == MODE_AVARITIA ? AVARITIA_INPUTS : COMPRESSOR_INPUTS;
    }

    private static Object currentOutput() {
        return customMode == MODE_AVARITIA ? avaritiaOutput : compressorOutput;
    }

    private static void setCurrentOutput(Object stack) {
        if (customMode == MODE_AVARITIA) avaritiaOutput = stack;
        else compressorOutput = stack;
    }

    private static int currentOutputAmount() {
        return customMode == MODE_AVARITIA ? avaritiaOutputAmount : compressorAmount;
    }

    private static void setCurrentOutputAmount(int amount) {
        if (customMode == MODE_AVARITIA) avaritiaOutputAmount = amount;
        else compressorAmount = amount;
    }

    private static String currentRecipeId() {
        return customMode == MODE_AVARITIA ? avaritiaRecipeId : compressorRecipeId;
    }

    private static void setCurrentRecipeId(String id) {
        if (customMode == MODE_AVARITIA) avaritiaRecipeId = id;
        else compressorRecipeId = id;
    }

    /**
     * All 81 cells are cleared, not just the active grid, and the amount goes back to 1. The
     * recipe ID is kept, while the Avaritia original ID and remove flag are dropped.
     */
    private static void clearCurrentRecipe() {
        Object[] inputs = currentInputs();
        for (int index = 0; index < inputs.length; index++) inputs[index] = null;
        setCurrentOutput(null);
        setCurrentOutputAmount(1);
        if (customMode == MODE_AVARITIA) {
            avaritiaOriginalId = null;
            avaritiaRemoveOriginal = false;
        }
    }

    /**
     * Any value other than 1-3 is labelled Extreme, matching the 9x9 grid of tier 4.
     */
    private static String tierName(int tier) {
        return switch (tier) {
            case 1 -> "Sculk";
            case 2 -> "Nether";
            case 3 -> "Ender";
            default -> "Extreme";
        };
    }

    /**
     * Called after every tier change and import, so hidden cells never carry items into an export
     * or snapshot.
     */
    private static void clearOutsideActiveTier() {
        if (customMode != MODE_AVARITIA) return;
        int grid = activeGridSize();
        for (int row = 0; row < 9; row++) {
            for (int column = 0; column < 9; column++) {
                if (row >= grid || column >= grid) AVARITIA_INPUTS[row * 9 + column] = null;
            }
        }
    }

    private static int parseAmount(String text) {
        return CompactCompressorLayout.parsePositiveAmount(text);
    }

    /**
     * The caret goes to the character boundary nearest to x. If the prefixes "a" and "ab" measure
     * 6 and 12 px, a click at 10 px returns 2 and one at 7 px returns 1. Positions past the end
     * return the full length.
     */
    private static int cursorAtX(Object screen, String value, int localX) throws Exception {
        if (localX <= 0) return 0;
        for (int index = 1; index <= value.length(); index++) {
            int width = textWidth(screen, value.substring(0, index));
            if (localX < width) {
                int previous = textWidth(screen, value.substring(0, index - 1));
                return localX - previous < width - localX ? index - 1 : index;
            }
        }
        return value.length();
    }

    /**
     * Leading characters are dropped one at a time until the text from start to the caret fits
     * maxWidth. Text after the caret may run past the field and is cut by the scissor.
     */
    private static int visibleTextStart(Object screen, String value, int cursor, int maxWidth)
            throws Exception {
        int start = 0;
        int safeCursor = Math.max(0, Math.min(cursor, value.length()));
        while (start < safeCursor && textWidth(screen, value.substring(start, safeCursor)) > maxWidth) start++;
        return start;
    }

    /**
     * Draws a one-pixel border colour with a darker interior; both shades are brighter while
     * hovered.
     */
    private static void compactSlot(Object screen, Object graphics, int x, int y, int size,
            boolean hover) throws Exception {
        fill(screen, graphics, x, y, x + size, y + size, hover ? 0xFF90A7BF : 0xFF56616E);
        fill(screen, graphics, x + 1, y + 1, x + size - 1, y + size - 1, hover ? 0xFF27313C : 0xFF151B22);
    }

    /**
     * A filled input slot under the cursor takes precedence over the output slot.
     */
    private static void drawEditorTooltip(Object screen, Object graphics, Geometry g, int mouseX, int mouseY,
            Object[] inputs, int gridSize) throws Exception {
        int slot = slotAt(g, mouseX, mouseY, gridSize);
        if (slot >= 0 && !isEmpty(screen, inputs[slot])) {
            renderTooltip(screen, graphics, inputs[slot], mouseX, mouseY);
        } else if (contains(mouseX, mouseY, g.outputX, g.outputY, g.outputSize, g.outputSize)
                && !isEmpty(screen, currentOutput())) {
            renderTooltip(screen, graphics, currentOutput(), mouseX, mouseY);
        }
    }

    /**
     * Seeds the history with the current state when the mode's history has never been used, giving
     * undo a base step.
     */
    private static void ensureCurrentHistory() {
        List<CustomSnapshot> history = currentHistory();
        int index = currentHistoryIndex();
        if (history.isEmpty() || index < 0) resetCurrentHistory();
    }

    /**
     * Leaves exactly one snapshot at index 0, so there is nothing to undo or redo afterwards.
     */
    private static void resetCurrentHistory() {
        List<CustomSnapshot> history = currentHistory();
        history.clear();
        history.add(snapshotCurrent());
        setCurrentHistoryIndex(0);
    }

    /**
     * Redo entries after the current index are dropped first, then the new snapshot is appended.
     * The list is capped at 50 by removing the oldest. At index 20 of 30 entries, entries 21-29
     * are discarded. At 50 entries the 51st pushes out the first and the index stays 49.
     */
    private static void pushCurrentHistory() {
        if (customMode == MODE_NORMAL) return;
        List<CustomSnapshot> history = currentHistory();
        int index = currentHistoryIndex();
        while (history.size() > index + 1) history.remove(history.size() - 1);
        history.add(snapshotCurrent());
        if (history.size() > 50) history.remove(0);
        setCurrentHistoryIndex(history.size() - 1);
    }

    /**
     * Steps back one entry and restores it. Index 0 is the base state, so there is nothing before
     * it.
     */
    private static void undoCustom() {
        ensureCurrentHistory();
        int index = currentHistoryIndex();
        if (index <= 0) {
            status("Nothing to undo");
            return;
        }
        index--;
        setCurrentHistoryIndex(index);
        applySnapshot(currentHistory().get(index));
        status("Undid last change");
    }

    private static void redoCustom() {
        ensureCurrentHistory();
        int index = currentHistoryIndex();
        if (index >= currentHistory().size() - 1) {
            status("Nothing to redo");
            return;
        }
        index++;
        setCurrentHistoryIndex(index);
        applySnapshot(currentHistory().get(index));
        status("Redid change");
    }

    /**
     * Called while drawing the buttons, and it may seed the history as a side effect through
     * ensureCurrentHistory.
     */
    private static boolean canUndoCustom() {
        ensureCurrentHistory();
        return currentHistoryIndex() > 0;
    }

    private static boolean canRedoCustom() {
        ensureCurrentHistory();
        return currentHistoryIndex() < currentHistory().size() - 1;
    }

    private static List<CustomSnapshot> currentHistory() {
        return customMode == MODE_AVARITIA ? AVARITIA_HISTORY : COMPRESSOR_HISTORY;
    }

    private static int currentHistoryIndex() {
        return customMode == MODE_AVARITIA ? avaritiaHistoryIndex : compressorHistoryIndex;
    }

    private static void setCurrentHistoryIndex(int index) {
        if (customMode == MODE_AVARITIA) avaritiaHistoryIndex = index;
        else compressorHistoryIndex = index;
    }

    /**
     * Stacks are copied into a fresh 81-cell array so later edits cannot change the snapshot. The
     * Avaritia tier and original-ID fields are captured in every mode.
     */
    private static CustomSnapshot snapshotCurrent() {
        Object[] copy = new Object[81];
        Object[] inputs = currentInputs();
        for (int index = 0; index < 81; index++) copy[index] = copyStack(inputs[index]);
        return new CustomSnapshot(customMode, copy, copyStack(currentOutput()), currentOutputAmount(),
                currentRecipeId(), avaritiaTier, avaritiaOriginalId, avaritiaRemoveOriginal);
    }

    /**
     * Stacks are copied again on restore, so editing after an undo leaves the history entry
     * intact. Tier and original-ID fields are restored only in Avaritia mode. Focus is dropped and
     * the caret moves to the end of the restored ID.
     */
    private static void applySnapshot(CustomSnapshot snapshot) {
        Object[] inputs = currentInputs();
        for (int index = 0; index < 81; index++) inputs[index] = copyStack(snapshot.inputs[index]);
        setCurrentOutput(copyStack(snapshot.output));
        setCurrentOutputAmount(snapshot.outputAmount);
        setCurrentRecipeId(snapshot.recipeId);
        if (customMode == MODE_AVARITIA) {
            avaritiaTier = snapshot.tier;
            avaritiaOriginalId = snapshot.originalId;
            avaritiaRemoveOriginal = snapshot.removeOriginal;
        }
        recipeIdCursor = currentRecipeId().length();
        recipeIdAnchor = recipeIdCursor;
        recipeIdFocused = false;
        amountFocused = false;
    }

    static boolean isCompressorAvailable() { return CompactCompressorLayout.compressorAvailable(); }

    private static boolean isAvaritiaInstalled() {
        return isModInstalled("avaritia", false);
    }

    /**
     * The NeoForge ModList is looked up reflectively, so this class loads even without the mod
     * loader on the classpath. The result is cached per flag. A failed lookup counts as not
     * installed and is cached the same way.
     */
    private static boolean isModInstalled(String id, boolean create) {
        Boolean cached = create ? createInstalled : avaritiaInstalled;
        if (cached != null) return cached.booleanValue();
        boolean value = false;
        try {
            Class<?> modListClass = Class.forName("net.neoforged.fml.ModList");
            Object modList = modListClass.getMethod("get").invoke(null);
            value = (Boolean) modListClass.getMethod("isLoaded", String.class).invoke(modList, id);
        } catch (Throwable ignored) {
        }
        if (create) createInstalled = value;
        else avaritiaInstalled = value;
        System.out.println("[KRD v1.1] " + id + " installed: " + value);
        return value;
    }

    /**
     * Calls DesignerReturn.ignoreDelegate by reflection with the given screen; a missing class or
     * method is silently skipped.
     */
    private static void ignoreJeiDelegate(Object screen) {
        if (screen == null) return;
        try {
            Class<?> helper = Class.forName("dev.taldefen.client.DesignerReturn");
            method(helper, "ignoreDelegate", 1).invoke(null, screen);
        } catch (Throwable ignored) {
        }
    }

    /**
     * For each name, a no-argument method is tried before a field of the same name. The first
     * value above zero wins; zero, negatives and non-numbers count as absent, and -1 means none
     * was found.
     */
    private static int positiveInt(Object target, String... names) {
        if (target == null) return -1;
        for (String name : names) {
            try {
                Object value = invokeOptional(target, name);
                if (value instanceof Number number && number.intValue() > 0) return number.intValue();
            } catch (Throwable ignored) {
            }
            try {
                Object value = field(target.getClass(), name).get(target);
                if (value instanceof Number number && number.intValue() > 0) return number.intValue();
            } catch (Throwable ignored) {
            }
        }
        return -1;
    }

    /**
     * A List is returned as is, other collections, iterables and arrays become new lists, and any
     * other single object becomes a one-element list. Null gives an empty list.
     */
    private static List<?> asList(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list;
        if (value instanceof Collection<?> collection) return new ArrayList<>(collection);
        if (value instanceof Iterable<?> iterable) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object item : iterable) out.add(item);
            return out;
        }
        if (value.getClass().isArray()) {
            ArrayList<Object> out = new ArrayList<>();
            for (int index = 0, count = Array.getLength(value); index < count; index++) {
                out.add(Array.get(value, index));
            }
            return out;
        }
        return List.of(value);
    }

    private static Object optionalValue(Object value) {
        if (value instanceof Optional<?> optional) return optional.orElse(null);
        return value;
    }

    /**
     * Methods are matched only by name and argument count, searching the class and then its
     * superclasses, and the first declared match is used.
     */
    private static Object invoke(Object target, String name, Object... arguments) throws Exception {
        Method method = method(target.getClass(), name, arguments.length);
        return method.invoke(target, arguments);
    }

    /**
     * Any failure, including a missing method, returns null, the same as a method that returned
     * null.
     */
    private static Object invokeOptional(Object target, String name) {
        if (target == null) return null;
        try {
            return invoke(target, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Minecraft's fields are scanned subclass first. The first field named gameDirectory, or typed
     * File or Path, that holds a File or Path value is used. Otherwise the process working
     * directory is used.
     */
    static Path gameDirectory() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            for (Field field : allFields(minecraftClass)) {
                if (field.getName().equals("gameDirectory") || File.class.isAssignableFrom(field.getType())
                        || Path.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(minecraft);
                    if (value instanceof File file) return file.toPath();
                    if (value instanceof Path path) return path;
                }
            }
        } catch (Throwable ignored) {
        }
        return Path.of(System.getProperty("user.dir", "."));
    }

    /**
     * The ID is trimmed and lower-cased, and gets a kubejs namespace when it has no colon, so "
     * My_Recipe " becomes kubejs:my_recipe. An empty input stays empty.
     */
    static String normalizeRecipeId(String value) {
        String trimmed = value == null ? "" : value.trim().toLowerCase();
        if (!trimmed.isEmpty() && !trimmed.contains(":")) trimmed = "kubejs:" + trimmed;
        return trimmed;
    }

    static String stackId(Object screen, Object stack) throws Exception {
        Method method = method(screen.getClass(), "stackId", 1);
        return String.valueOf(method.invoke(null, stack));
    }

    /**
     * Null is always empty. The screen's static isEmptyStack is preferred, falling back to asking
     * the stack itself.
     */
    static boolean isEmpty(Object screen, Object stack) {
        if (stack == null) return true;
        try {
            Method method = method(screen.getClass(), "isEmptyStack", 1);
            return (Boolean) method.invoke(null, stack);
        } catch (Throwable ignored) {
            return isEmptyStack(stack);
        }
    }

    /**
     * Only an isEmpty() call that returns true counts as empty; objects without that method are
     * treated as non-empty.
     */
    private static boolean isEmptyStack(Object stack) {
        if (stack == null) return true;
        try {
            Object value = invokeOptional(stack, "isEmpty");
            return value instanceof Boolean empty && empty;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * When copy() cannot be called, the same object is returned, so the caller then shares it.
     */
    static Object copyStack(Object stack) {
        if (stack == null) return null;
        try {
            return invoke(stack, "copy");
        } catch (Throwable ignored) {
            return stack;
        }
    }

    /**
     * Counts are never below 1, and null or unreadable stacks report 1.
     */
    private static int stackCount(Object stack) {
        if (stack == null) return 1;
        try {
            Object value = invokeOptional(stack, "getCount");
            return value instanceof Number number ? Math.max(1, number.intValue()) : 1;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private static void setStackCount(Object stack, int count) {
        if (stack == null) return;
        try {
            invoke(stack, "setCount", Math.max(1, count));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The screen's drag stack gets a copy, and both of its source markers are set to -1. The
     * editor tracks where the item came from in customDragSource.
     */
    static void setDragging(Object screen, Object stack) throws Exception {
        setField(screen, "draggingStack", copyStack(stack));
        setIntField(screen, "draggingSourceType", -1);
        setIntField(screen, "draggingSourceIndex", -1);
    }

    static void finishDrag(Object screen) throws Exception {
        method(screen.getClass(), "endDrag", 0).invoke(screen);
    }

    /**
     * Draws a 24-px shaft 4 px tall with a 6 by 12 px head at its right end.
     */
    static void drawArrow(Object screen, Object graphics, int x, int y) throws Exception {
        fill(screen, graphics, x, y + 4, x + 24, y + 8, 0xFF8796AA);
        fill(screen, graphics, x + 18, y, x + 24, y + 12, 0xFF8796AA);
    }

    /**
     * Scales of 0.99 and up render directly. Otherwise the pose stack is pushed, translated to the
     * target, scaled, the item drawn at the origin, and popped. If the pose calls fail, the item
     * is drawn unscaled at the target.
     */
    static void renderScaledItem(Object screen, Object graphics, Object stack, int x, int y, float scale)
            throws Exception {
        if (scale >= 0.99F) {
            renderItem(screen, graphics, stack, x, y);
            return;
        }
        try {
            Object pose = method(graphics.getClass(), "pose", 0).invoke(graphics);
            Method push = method(pose.getClass(), "pushPose", 0);
            Method pop = method(pose.getClass(), "popPose", 0);
            Method translate = method(pose.getClass(), "translate", 3);
            Method scaleMethod = method(pose.getClass(), "scale", 3);
            push.invoke(pose);
            invokeNumbers(translate, pose, x, y, 0.0);
            invokeNumbers(scaleMethod, pose, scale, scale, scale);
            renderItem(screen, graphics, stack, 0, 0);
            pop.invoke(pose);
        } catch (Throwable ignored) {
            renderItem(screen, graphics, stack, x, y);
        }
    }

    /**
     * Each argument is converted to the parameter's declared type: float, int, or double for
     * anything else.
     */
    static void invokeNumbers(Method method, Object target, double first, double second, double third)
            throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[3];
        double[] numbers = {first, second, third};
        for (int index = 0; index < 3; index++) {
            if (types[index] == float.class || types[index] == Float.class) values[index] = (float) numbers[index];
            else if (types[index] == int.class || types[index] == Integer.class) values[index] = (int) numbers[index];
            else values[index] = numbers[index];
        }
        method.invoke(target, values);
    }

    /**
     * AvaritiaCheckboxes can refuse a message, in which case the previous status and its expiry
     * stay unchanged.
     */
    static void status(String message) {
        if (!AvaritiaCheckboxes.allowStatus(message)) return;
        status = message;
        statusUntil = System.currentTimeMillis() + 6_000L;
    }

    /**
     * Both ends are clamped to the text, so a caret left past the end of a shorter ID cannot make
     * substring throw.
     */
    static String selectedText() {
        String value = currentRecipeId();
        int left = Math.max(0, Math.min(value.length(), Math.min(recipeIdCursor, recipeIdAnchor)));
        int right = Math.max(0, Math.min(value.length(), Math.max(recipeIdCursor, recipeIdAnchor)));
        return value.substring(left, right);
    }

    static boolean hasSelection() { return recipeIdCursor != recipeIdAnchor; }

    /**
     * With no selection this inserts at the caret. The caret lands after the inserted text and the
     * selection collapses. In "abc" with the caret at 1 and anchor at 3, replacing with "x" gives
     * "ax" with the caret at 2.
     */
    static void replaceSelection(String replacement) {
        String value = currentRecipeId();
        int left = Math.max(0, Math.min(value.length(), Math.min(recipeIdCursor, recipeIdAnchor)));
        int right = Math.max(0, Math.min(value.length(), Math.max(recipeIdCursor, recipeIdAnchor)));
        setCurrentRecipeId(value.substring(0, left) + replacement + value.substring(right));
        recipeIdCursor = left + replacement.length();
        recipeIdAnchor = recipeIdCursor;
    }

    /**
     * Character.isLetterOrDigit also admits upper-case and non-ASCII letters; normalizeRecipeId
     * lower-cases the ID at export.
     */
    static boolean isAllowedIdChar(char character) {
        return Character.isLetterOrDigit(character) || character == '_' || character == ':'
                || character == '/' || character == '.' || character == '-';
    }

    static String filterId(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < value.length() && out.length() < 128; index++) {
            if (isAllowedIdChar(value.charAt(index))) out.append(value.charAt(index));
        }
        return out.toString();
    }

    /**
     * The keyboard handler is found by field name or by a type name containing KeyboardHandler.
     * Any failure gives an empty string, which paste then inserts as nothing.
     */
    static String getClipboard() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            Field field = findFieldByNameOrType(minecraftClass, "keyboardHandler", "KeyboardHandler");
            Object keyboard = field.get(minecraft);
            Method method = method(keyboard.getClass(), "getClipboard", 0);
            return String.valueOf(method.invoke(keyboard));
        } catch (Throwable ignored) {
            return "";
        }
    }

    static void setClipboard(String value) {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            Field field = findFieldByNameOrType(minecraftClass, "keyboardHandler", "KeyboardHandler");
            Object keyboard = field.get(minecraft);
            Method method = method(keyboard.getClass(), "setClipboard", 1);
            method.invoke(keyboard, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again. For example, it's becomes it\'s.
     */
    static String escapeJs(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The rectangle is half-open, so x + width and y + height lie outside.
     */
    static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    static Object getField(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int intField(Object target, String name) throws Exception {
        return field(target.getClass(), name).getInt(target);
    }

    static void setIntField(Object target, String name, int value) throws Exception {
        field(target.getClass(), name).setInt(target, value);
    }

    /**
     * The search runs up the superclass chain and makes the first matching field accessible;
     * NoSuchFieldException is thrown only after the whole chain misses.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Fields are listed subclass first, which decides which match wins in gameDirectory and
     * findFieldByNameOrType.
     */
    static Field[] allFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        Class<?> current = type;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) fields.add(field);
            current = current.getSuperclass();
        }
        return fields.toArray(new Field[0]);
    }

    static Field findFieldByNameOrType(Class<?> type, String name, String simpleTypeName) throws Exception {
        for (Field field : allFields(type)) {
            if (field.getName().equals(name) || field.getType().getSimpleName().contains(simpleTypeName)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Method method(Class<?> type, String name, int parameterCount) throws Exception {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameterCount);
    }

    /**
     * fill, outline, field, previewButton and renderItem are static methods on the screen class,
     * invoked with a null target. text, textWidth and renderTooltip are called on the screen
     * instance.
     */
    static void fill(Object screen, Object graphics, int x1, int y1, int x2, int y2, int colour) throws Exception {
        method(screen.getClass(), "fill", 6).invoke(null, graphics, x1, y1, x2, y2, colour);
    }

    static void outline(Object screen, Object graphics, int x, int y, int width, int height, int colour)
            throws Exception {
        method(screen.getClass(), "outline", 6).invoke(null, graphics, x, y, width, height, colour);
    }

    static void text(Object screen, Object graphics, String value, int x, int y, int colour)
            throws Exception {
        method(screen.getClass(), "text", 5).invoke(screen, graphics, value, x, y, colour);
    }

    static int textWidth(Object screen, String value) throws Exception {
        Method method = method(screen.getClass(), "textWidth", 1);
        Object result = method.invoke(screen, value);
        return ((Number) result).intValue();
    }

    static void field(Object screen, Object graphics, int x, int y, int width, int height)
            throws Exception {
        method(screen.getClass(), "field", 5).invoke(null, graphics, x, y, width, height);
    }

    static void previewButton(Object screen, Object graphics, int x, int y, int width, int height,
            boolean blue) throws Exception {
        method(screen.getClass(), "previewButton", 6).invoke(null, graphics, x, y, width, height, blue);
    }

    static void previewSlot(Object screen, Object graphics, int x, int y, int size) throws Exception {
        method(screen.getClass(), "previewSlot", 4).invoke(null, graphics, x, y, size);
    }

    static void renderItem(Object screen, Object graphics, Object stack, int x, int y) throws Exception {
        method(screen.getClass(), "renderItem", 4).invoke(null, graphics, stack, x, y);
    }

    private static void renderTooltip(Object screen, Object graphics, Object stack, int mouseX, int mouseY)
            throws Exception {
        method(screen.getClass(), "renderTooltip", 4).invoke(screen, graphics, stack, mouseX, mouseY);
    }

    static void log(String message, Throwable throwable) {
        System.err.println("[KRD v1.1] " + message + ": " + throwable);
        throwable.printStackTrace(System.err);
    }

    /**
     * AVARITIA_OTHER recipes are recognised as Avaritia but rejected with an unsupported-type
     * message instead of going to the generic importer.
     */
    private enum RecipeKind { NOT_AVARITIA, AVARITIA_SHAPED, AVARITIA_OTHER }

    /**
     * pattern holds the quoted, indented rows and keyMap the symbol-to-ID lines, both ready to
     * splice into the generated script.
     */
    private record PatternData(String pattern, String keyMap) {}

    private record AvaritiaImport(String recipeId, Object[] inputs, Object output, int outputAmount,
                                  int tier, String tierName) {}

    /**
     * Holds one undo step. inputs always has 81 copied cells. The tier and original-ID fields are
     * captured in every mode but applied only in Avaritia mode.
     */
    private record CustomSnapshot(int mode, Object[] inputs, Object output, int outputAmount,
                                  String recipeId, int tier, String originalId, boolean removeOriginal) {}

    /**
     * Holds the screen coordinates that geometry computes for one call; the drawing and
     * hit-testing code both read them, so they stay in step.
     */
    private static final class Geometry {
        int centerX, centerY, centerW;
        int idX, idY, idW;
        int gridAreaX, gridAreaW, gridX, gridY, slot, gap;
        int outputX, outputY, outputSize, amountX, amountY, amountW;
        int removeX, removeY, tierX, tierY, tierW;
    }

    // The CompactCompressorLayout hooks return -1 to pass the event on, 1 to consume it, anything else to reject it.
    public static boolean mouseClicked(Object screen, double mouseX, double mouseY, int button) {
        switch (CompactCompressorLayout.beforeMouseClicked(screen, mouseX, mouseY, button)) {
            case 1: return true;
            case -1: return editorMouseClicked(screen, mouseX, mouseY, button);
            default: return false;
        }
    }

    /**
     * A release uses the same three-way result, so the compressor layout can finish its own drags
     * before the Avaritia drop logic runs.
     */
    public static boolean mouseReleased(Object screen, double mouseX, double mouseY, int button) {
        switch (CompactCompressorLayout.beforeMouseReleased(screen, mouseX, mouseY, button)) {
            case 1: return true;
            case -1: return editorMouseReleased(screen, mouseX, mouseY, button);
            default: return false;
        }
    }

    public static boolean keyPressed(Object screen, int key, int scan, int modifiers) {
        switch (CompactCompressorLayout.beforeKeyPressed(screen, key, scan, modifiers)) {
            case 1: return true;
            case -1: return editorKeyPressed(screen, key, scan, modifiers);
            default: return false;
        }
    }

    public static boolean charTyped(Object screen, char character, int modifiers) {
        switch (CompactCompressorLayout.beforeCharTyped(screen, character, modifiers)) {
            case 1: return true;
            case -1: return editorCharTyped(screen, character, modifiers);
            default: return false;
        }
    }

}
