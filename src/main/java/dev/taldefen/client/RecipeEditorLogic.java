/*
 * Implements the recipe editor for a designer screen passed in as `s`, reading and writing that
 * screen's private fields and calling its drawing helpers through reflection. Each of the four
 * modes keeps a draft in static arrays: nine input slots, an output and a recipe ID string.
 * Because the arrays are static, drafts outlive any one screen instance. `loadModeDraft` copies a
 * draft into the screen's `recipeInputs` and `recipeOutput`, and `saveDraft` copies them back
 * after each edit or drop. The draw methods write the slot geometry fields that
 * `recipeInputIndexAt` and `handleMouseReleased` later read, so hit tests use the layout of the
 * most recent draw. Input handlers let `EditorOverlay` act first; `tickWorldState` and `onRemoved`
 * wipe every draft once no world is open.
 */
package dev.taldefen.client;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Recipe editor logic for the designer screen, reaching the screen's fields and methods through reflection.
 * Input handlers return -1 when the event was not handled.
 */
public final class RecipeEditorLogic {
    /**
     * Mode values 0 to 3 double as indexes into the draft arrays below, each of which has four
     * entries, so every mode, the fuel preview included, has its own slot.
     */
    private static final int MODE_CRAFTING = 0;
    private static final int MODE_SHAPELESS = 1;
    private static final int MODE_SMELTING = 2;
    private static final int MODE_FUEL_PREVIEW = 3;

    /**
     * One row per mode, each holding nine input slots; only the clear button, `saveDraft` and
     * `resetAll` overwrite a row.
     */
    private static final Object[][] SAVED_INPUTS = new Object[4][9];
    private static final Object[] SAVED_OUTPUTS = new Object[4];
    /**
     * Every ID starts empty; an empty ID draws the placeholder and counts as invalid in
     * `isValidRecipeId`.
     */
    private static final String[] SAVED_RECIPE_IDS = {"", "", "", ""};
    /**
     * Being static, the active mode survives closing the screen, and `onConstruct` reopens on the
     * same mode.
     */
    private static int currentMode = MODE_CRAFTING;
    /**
     * The cursor is a character offset into the current mode's ID. The anchor marks the other end
     * of a selection, and -1 means there is no selection.
     */
    private static boolean recipeIdFocused;
    private static int recipeIdCursor;
    private static int recipeIdAnchor = -1;
    /**
     * `setCurrentRecipeId` truncates to this limit, and `insertText` trims its input so the result
     * fits.
     */
    private static final int MAX_RECIPE_ID_LENGTH = 120;

    /**
     * `tickWorldState` uses these two fields to spot the step from an open world to none.
     * `lastWorldOpen` is null before the first tick, so that first tick never resets.
     */
    private static boolean sawOpenWorld;
    private static Boolean lastWorldOpen;
    /**
     * Reflection handles that `isWorldOpen` looks up once and then reuses.
     */
    private static Method minecraftGetInstance;
    private static Field minecraftLevelField;

    private RecipeEditorLogic() {}

    /**
     * Fills the new screen's slots from the draft of whichever mode was last active, unfocuses the
     * ID field and puts the cursor at the end of the ID.
     */
    public static void onConstruct(Object s) {
        try {
            loadModeDraft(s, currentMode);
            recipeIdFocused = false;
            recipeIdCursor = currentRecipeId().length();
            recipeIdAnchor = -1;
        } catch (Throwable t) { log("Could not restore the recipe draft", t); }
    }

    /**
     * Source type 1 is an input slot and type 2 is the output. The lifted stack is removed from
     * its source so the slot shows empty while dragging. `restoreActiveDrag` puts the stack back
     * if the drag is abandoned.
     */
    public static void onBeginDrag(Object s, int sourceType, int sourceIndex) {
        try {
            if (sourceType == 1) {
                Object[] in = (Object[]) get(s, "recipeInputs");
                if (sourceIndex >= 0 && sourceIndex < in.length) in[sourceIndex] = null;
            } else if (sourceType == 2) {
                set(s, "recipeOutput", null);
            }
        } catch (Throwable t) { log("Could not pick up the recipe item", t); }
    }

    public static int handleMouseClicked(Object s, double mx, double my, int button) {
        // The overlay gets the first chance at the click, and any result other than -1 ends
        // handling here.
        int handled = EditorOverlay.handleMouseClicked(s, mx, my, button); if (handled != -1) return handled;
        // Only button 0 is handled here; other buttons report unhandled.
        if (button != 0) return -1;
        try {
            int px = (int) mx, py = (int) my;
            int cx = intField(s, "centerX"), cy = intField(s, "centerY"), cw = intField(s, "centerW");
            // This rectangle matches the one `drawRecipeIdField` draws. Focusing the ID field also
            // unfocuses the search box, so typed characters reach only the ID.
            if (currentMode < SAVED_RECIPE_IDS.length
                    && contains(px, py, cx + 12, cy + 12, cw - 24, 19)) {
                recipeIdFocused = true; recipeIdCursor = currentRecipeId().length(); recipeIdAnchor = -1;
                setBoolean(s, "searchFocused", false);
                return 1;
            }
            // Any other left click drops ID focus and selection before the buttons are tested,
            // even when the click then hits nothing.
            recipeIdFocused = false; recipeIdAnchor = -1;
            int lx = intField(s, "leftX"), ly = intField(s, "leftY"), lw = intField(s, "leftW");
            // These rectangles match those in `drawLeftPanel`: inset 7 px, 21 px tall, at offsets
            // 29, 57, 85 and 113. For example, with `leftY` 40 the crafting button covers y 69 to
            // 89.
            int bx = lx + 7, bw = lw - 14;
            if (contains(px, py, bx, ly + 29, bw, 21)) { switchMode(s, MODE_CRAFTING); return 1; }
            if (contains(px, py, bx, ly + 57, bw, 21)) { switchMode(s, MODE_SHAPELESS); return 1; }
            if (contains(px, py, bx, ly + 85, bw, 21)) { switchMode(s, MODE_SMELTING); return 1; }
            if (contains(px, py, bx, ly + 113, bw, 21)) { switchMode(s, MODE_FUEL_PREVIEW); return 1; }
            // The clear button is 70 by 20 px, placed 94 px right of `outerX` and 27 px above the
            // bottom of the outer frame. `drawBottomHover` darkens the same rectangle.
            int clearX = intField(s, "outerX") + 94;
            int clearY = intField(s, "outerY") + intField(s, "outerH") - 27;
            if (contains(px, py, clearX, clearY, 70, 20)) {
                // The drag is dropped without restoring it, so a stack currently lifted from a
                // slot is discarded along with the rest.
                Arrays.fill((Object[]) get(s, "recipeInputs"), null);
                set(s, "recipeOutput", null); cancelDragWithoutRestore(s);
                // Only the current mode's stored draft and ID are wiped; the other modes keep
                // theirs.
                if (currentMode < SAVED_INPUTS.length) {
                    Arrays.fill(SAVED_INPUTS[currentMode], null); SAVED_OUTPUTS[currentMode] = null; SAVED_RECIPE_IDS[currentMode] = "";
                }
                recipeIdFocused = false; recipeIdCursor = 0; recipeIdAnchor = -1;
                set(s, "searchText", ""); setBoolean(s, "searchFocused", false);
                setInt(s, "page", 0); setInt(s, "selectedFilteredIndex", -1);
                setInt(s, "hoveredFilteredIndex", -1);
                setStatic(s.getClass(), "savedSearchText", ""); setStaticInt(s.getClass(), "savedPage", 0);
                setStatic(s.getClass(), "savedSelectedId", "");
                invokeOptional(s, "applyFilter", new Class[]{boolean.class}, true);
                saveDraft(s); return 1;
            }
            // -1 lets the screen's own click handling run for clicks outside every rectangle
            // tested above.
            return -1;
        } catch (Throwable t) { log("Button click failed", t); return 1; }
    }

    /**
     * Resolves where a dragged stack lands, using the drag source the screen recorded (0 for a
     * source outside the recipe slots, 1 for an input, 2 for the output).
     */
    public static int handleMouseReleased(Object s, double mx, double my, int button) {
        if (button != 0) return -1;
        try {
            Object dragging = get(s, "draggingStack");
            // Without an active drag the release is left to the screen.
            if (dragging == null) return -1;
            int st = intField(s, "draggingSourceType");
            int si = intField(s, "draggingSourceIndex");
            int px = (int) mx, py = (int) my;
            // The slot is found from the geometry written by the last draw call.
            int slot = recipeInputIndexAt(s, px, py);
            // In the fuel preview the output is never a drop target; `drawFuelPreview` also sets
            // the output size to 0, which `contains` rejects.
            boolean outputSlot = currentMode != MODE_FUEL_PREVIEW && contains(px, py,
                    intField(s, "recipeOutputX"), intField(s, "recipeOutputY"),
                    intField(s, "recipeOutputSize"), intField(s, "recipeOutputSize"));
            Object[] inputs = (Object[]) get(s, "recipeInputs");
            // The old output is read before any write, so an input stack dropped on the output can
            // trade places with it.
            Object oldOutput = get(s, "recipeOutput");
            // A stack from outside the recipe overwrites the target slot. Dropped elsewhere,
            // nothing is written, so no slot changes.
            if (st == 0) {
                if (slot >= 0) inputs[slot] = dragging;
                else if (outputSlot) set(s, "recipeOutput", dragging);
            } else if (st == 1 && si >= 0 && si < inputs.length) {
                if (slot >= 0) {
                    if (slot == si) inputs[si] = dragging;
                    else { Object displaced = inputs[slot]; inputs[slot] = dragging; inputs[si] = displaced; }
                } else if (outputSlot) { set(s, "recipeOutput", dragging); inputs[si] = oldOutput; }
                else inputs[si] = dragging;
            } else if (st == 2) {
                // A stack dragged from the output swaps with the input it lands on, or else
                // returns to the output.
                if (slot >= 0) { Object displaced = inputs[slot]; inputs[slot] = dragging; set(s, "recipeOutput", displaced); }
                else set(s, "recipeOutput", dragging);
            }
            // The drag must be cleared before saving, because `saveDraft` skips saving while
            // `draggingStack` is non-null.
            cancelDragWithoutRestore(s); saveDraft(s); return 1;
        } catch (Throwable t) {
            log("Could not finish the drag", t);
            // On failure the lifted stack is put back at its source before the drag is cleared, so
            // the failure does not discard the stack; errors during this recovery are ignored.
            try { restoreActiveDrag(s); cancelDragWithoutRestore(s); saveDraft(s); } catch (Throwable ignored) {}
            return 1;
        }
    }

    public static int handleKeyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        int overlayResult = EditorOverlay.handleKeyPressed(screen, keyCode, scanCode, modifiers); if (overlayResult != -1) return overlayResult;
        // The stored ID can change outside this editor (mode switch, clear, reset), so the cursor
        // and anchor are clamped to its length before use.
        sanitizeRecipeIdCursor();
        if (!recipeIdFocused || currentMode >= SAVED_RECIPE_IDS.length) return -1;
        try {
            String current = currentRecipeId();
            // Modifier bit 2 is treated as ctrl and bit 1 as shift.
            boolean ctrl = (modifiers & 2) != 0;
            boolean shift = (modifiers & 1) != 0;
            // Codes 256 and 257 both end editing, keeping the text as it is.
            if (keyCode == 256 || keyCode == 257) { recipeIdFocused = false; recipeIdAnchor = -1; return 1; }
            // With the anchor at 0 and the cursor at the end, `hasSelection` holds for any
            // non-empty ID.
            if (ctrl && keyCode == 65) { recipeIdAnchor = 0; recipeIdCursor = current.length(); return 1; }
            // With no selection, copy leaves the clipboard untouched.
            if (ctrl && keyCode == 67) { String s = selectedText(current); if (!s.isEmpty()) setClipboard(s); return 1; }
            if (ctrl && keyCode == 88) { String s = selectedText(current); if (!s.isEmpty()) { setClipboard(s); replaceSelection(""); } return 1; }
            // Pasted text passes through `filteredRecipeIdText`, which drops disallowed characters
            // and extra colons. `insertText` then replaces any selection with it.
            if (ctrl && keyCode == 86) { insertText(filteredRecipeIdText(getClipboard())); return 1; }
            // Code 259 removes the selection if there is one, otherwise the character before the
            // cursor.
            if (keyCode == 259) {
                if (hasSelection()) replaceSelection("");
                else if (recipeIdCursor > 0) {
                    // For example, ID "abc" with the cursor at 2 becomes "ac" with the cursor at
                    // 1.
                    setCurrentRecipeId(current.substring(0, recipeIdCursor - 1) + current.substring(recipeIdCursor));
                    recipeIdCursor--;
                }
                recipeIdAnchor = -1;
                return 1;
            }
            // Code 261 removes the selection or the character after the cursor, and the cursor
            // stays put.
            if (keyCode == 261) {
                if (hasSelection()) replaceSelection("");
                else if (recipeIdCursor < current.length()) setCurrentRecipeId(current.substring(0, recipeIdCursor) + current.substring(recipeIdCursor + 1));
                recipeIdAnchor = -1;
                return 1;
            }
            // Moves are clamped to the range 0 to length. With shift, the selection grows from a
            // fixed anchor.
            if (keyCode == 263) { moveCursor(Math.max(0, recipeIdCursor - 1), shift); return 1; }
            if (keyCode == 262) { moveCursor(Math.min(current.length(), recipeIdCursor + 1), shift); return 1; }
            if (keyCode == 268) { moveCursor(0, shift); return 1; }
            if (keyCode == 269) { moveCursor(current.length(), shift); return 1; }
            // Every other key is consumed while the field is focused, so the screen does not act
            // on it.
            return 1;
        } catch (Throwable t) { log("Recipe ID keyboard input failed", t); return 1; }
    }

    public static int handleCharTyped(Object screen, char chr, int modifiers) {
        int overlayResult = EditorOverlay.handleCharTyped(screen, chr, modifiers); if (overlayResult != -1) return overlayResult;
        sanitizeRecipeIdCursor();
        if (!recipeIdFocused || currentMode >= SAVED_RECIPE_IDS.length) return -1;
        // Control characters are swallowed without editing.
        if (Character.isISOControl(chr)) return 1;
        // A rejected printable character is still reported as handled, so it never reaches other
        // widgets.
        if (isAllowedRecipeIdCharacter(chr)) insertText(filteredRecipeIdText(String.valueOf(chr)));
        return 1;
    }

    /**
     * Gives the raw stored ID for a mode, or an empty string for a mode outside 0 to 3.
     */
    public static String savedRecipeId(int mode) {
        return mode >= 0 && mode < SAVED_RECIPE_IDS.length ? SAVED_RECIPE_IDS[mode] : "";
    }

    /**
     * Same as `savedRecipeId`, but with the "kubejs:" namespace added when the ID has no colon.
     */
    public static String normalizedRecipeId(int mode) {
        return normalizeRecipeId(savedRecipeId(mode));
    }

    public static boolean validRecipeId(int mode) {
        return isValidRecipeId(savedRecipeId(mode));
    }

    /**
     * Hit-tests the inputs using the geometry fields written by the latest draw. Smelting has only
     * slot 0, and the grid maps a cell to row*3+col. With size 24, gap 4 and startX 100, column 1
     * spans x 128 to 151. The 4 px gaps between cells return -1.
     */
    public static int recipeInputIndexAt(Object s, int px, int py) {
        try {
            int startX = intField(s, "recipeInputX"), startY = intField(s, "recipeInputY");
            int size = intField(s, "recipeSlotSize"), gap = intField(s, "recipeSlotGap");
            if (currentMode == MODE_SMELTING)
                return contains(px, py, startX, startY, size, size) ? 0 : -1;
            for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++)
                if (contains(px, py, startX + col * (size + gap), startY + row * (size + gap), size, size))
                    return row * 3 + col;
            return -1;
        } catch (Throwable t) { log("Could not find recipe slot", t); return -1; }
    }

    /**
     * Hover uses the last mouse position stored on the screen. The fuel button is drawn with
     * `available` false, so it never darkens on hover, though `handleMouseClicked` still switches
     * to it.
     */
    public static void drawLeftPanel(Object s, Object g) {
        try {
            int x = intField(s, "leftX"), y = intField(s, "leftY"), w = intField(s, "leftW"), h = intField(s, "leftH");
            int mx = intField(s, "lastMouseX"), my = intField(s, "lastMouseY");
            fill(s, g, x, y, x + w, y + h, 0xFF171B21);
            outline(s, g, x, y, w, h, 0xFF5A636D);
            text(s, g, "Recipe type", x + 7, y + 8, 0xFFD9DCE7);
            drawModeButton(s, g, x + 7, y + 29, w - 14, 21, "Crafting", MODE_CRAFTING, mx, my, true);
            drawModeButton(s, g, x + 7, y + 57, w - 14, 21, "Shapeless", MODE_SHAPELESS, mx, my, true);
            drawModeButton(s, g, x + 7, y + 85, w - 14, 21, "Smelting", MODE_SMELTING, mx, my, true);
            drawModeButton(s, g, x + 7, y + 113, w - 14, 21, "Fuel", MODE_FUEL_PREVIEW, mx, my, false);
        } catch (Throwable t) { log("Could not draw recipe types", t); }
    }

    /**
     * The mode body draws after the ID field and writes the slot geometry that the mouse handlers
     * read.
     */
    public static void drawCenterPanel(Object s, Object g) {
        try {
            int x = intField(s, "centerX"), y = intField(s, "centerY");
            int w = intField(s, "centerW"), h = intField(s, "centerH");
            fill(s, g, x, y, x + w, y + h, 0xFF171B21);
            outline(s, g, x, y, w, h, 0xFF5A636D);
            drawRecipeIdField(s, g, x, y, w);
            if (currentMode == MODE_SMELTING) drawSmelting(s, g, x, y, w);
            else if (currentMode == MODE_FUEL_PREVIEW) drawFuelPreview(s, g, x, y, w);
            else drawCraftingLike(s, g, x, y, w);
            invokeOptional(s, "drawSearchBox", new Class[]{g.getClass()}, g);
        } catch (Throwable t) { log("Could not draw recipe editor", t); }
        // This sits outside the try block, so the amount field is drawn even when the panel
        // drawing above fails.
        EditorOverlay.drawAmountField(s, g);
    }

    public static void drawItemsHover(Object s, Object g, int mx, int my) {
        try {
            // If `pageCount` is missing, `invokeOptional` returns null and the unboxing throws
            // into the ignoring catch, so nothing is darkened.
            int page = intField(s, "page"), pageCount = ((Number) invokeOptional(s, "pageCount", new Class[0])).intValue();
            // Previous is darkened only when an earlier page exists, and next only when a later
            // one does.
            if (page > 0 && contains(mx, my, intField(s, "previousX"), intField(s, "previousY"), intField(s, "previousW"), intField(s, "previousH")))
                darken(s, g, intField(s, "previousX"), intField(s, "previousY"), intField(s, "previousW"), intField(s, "previousH"));
            if (page < pageCount - 1 && contains(mx, my, intField(s, "nextX"), intField(s, "nextY"), intField(s, "nextW"), intField(s, "nextH")))
                darken(s, g, intField(s, "nextX"), intField(s, "nextY"), intField(s, "nextW"), intField(s, "nextH"));
        } catch (Throwable ignored) {}
    }

    public static void drawBottomHover(Object s, Object g) {
        try {
            int mx = intField(s, "lastMouseX"), my = intField(s, "lastMouseY");
            // Same rectangle as the clear button in `handleMouseClicked`.
            int x = intField(s, "outerX") + 94, y = intField(s, "outerY") + intField(s, "outerH") - 27;
            if (contains(mx, my, x, y, 70, 20)) darken(s, g, x, y, 70, 20);
        } catch (Throwable ignored) {}
    }

    public static void onRemoved(Object s) {
        try {
            // With no world open, every draft is wiped instead of saved.
            if (!isWorldOpen()) { resetAll(s.getClass()); return; }
            // The lifted stack is restored before saving so it stays in the draft. The drag is
            // also cleared first, since `saveDraft` skips saving while a drag is active.
            restoreActiveDrag(s); cancelDragWithoutRestore(s); saveScreenState(s); saveDraft(s);
        } catch (Throwable t) { log("Could not save the recipe draft", t); }
    }

    public static void saveDraft(Object s) {
        try {
            // Mid-drag the lifted stack is missing from its slot, so saving then would drop it
            // from the draft.
            if (currentMode >= SAVED_INPUTS.length || get(s, "draggingStack") != null) return;
            Object[] inputs = (Object[]) get(s, "recipeInputs");
            Arrays.fill(SAVED_INPUTS[currentMode], null);
            // Smelting stores only slot 0. The row is cleared first, so entries past the count end
            // up null.
            int count = currentMode == MODE_SMELTING ? 1 : Math.min(inputs.length, 9);
            // `System.arraycopy` copies references, so the draft holds the same stack objects as
            // the screen.
            System.arraycopy(inputs, 0, SAVED_INPUTS[currentMode], 0, count);
            SAVED_OUTPUTS[currentMode] = get(s, "recipeOutput");
        } catch (Throwable t) { log("Could not save recipe slots", t); }
    }

    public static void tickWorldState() {
        try {
            boolean open = isWorldOpen();
            if (open) sawOpenWorld = true;
            // A reset fires only when the previous tick saw an open world and this tick sees none.
            // The statics are cleared by loading the screen class by name, since no screen
            // instance is at hand.
            if (Boolean.TRUE.equals(lastWorldOpen) && !open && sawOpenWorld) {
                resetAll(Class.forName("dev.taldefen.client.RecipeDesignerScreen"));
                sawOpenWorld = false;
            }
            // If `isWorldOpen` or the reset throws, this update is skipped and the previous value
            // is kept.
            lastWorldOpen = open;
        } catch (Throwable ignored) {}
    }

    private static void switchMode(Object s, int mode) throws Exception {
        // EditorOverlay is told about every mode click, even a click on the mode already active.
        EditorOverlay.onModeSwitch(mode);
        if (mode == currentMode) return;
        // The lifted stack returns to the old mode's slots before that mode is saved, so it is not
        // lost on the switch.
        restoreActiveDrag(s); cancelDragWithoutRestore(s); saveDraft(s);
        currentMode = mode;
        // The cursor moves to the end of the new mode's ID, which may differ in length from the
        // old one.
        recipeIdFocused = false; recipeIdAnchor = -1; recipeIdCursor = currentRecipeId().length();
        loadModeDraft(s, mode);
    }

    private static void loadModeDraft(Object s, int mode) throws Exception {
        Object[] inputs = (Object[]) get(s, "recipeInputs");
        // The slots are emptied first, so nothing from the previous mode leaks into this one.
        Arrays.fill(inputs, null); set(s, "recipeOutput", null);
        if (mode < SAVED_INPUTS.length) {
            System.arraycopy(SAVED_INPUTS[mode], 0, inputs, 0, Math.min(inputs.length, 9));
            set(s, "recipeOutput", SAVED_OUTPUTS[mode]);
        }
    }

    /**
     * The outline depends on focus when the ID is empty and on validity otherwise. The selection
     * highlight is at least 1 px wide and clipped to 2 px inside the right edge. The cursor is
     * drawn only while it fits inside the field, and a format hint appears below an invalid ID.
     */
    private static void drawRecipeIdField(Object s, Object g, int cx, int cy, int cw) throws Exception {
        int x = cx + 12, y = cy + 12, w = cw - 24, h = 19;
        field(s, g, x, y, w, h);
        if (currentMode >= SAVED_RECIPE_IDS.length) {
            EditorOverlay.recipeIdText(s, g, "Recipe ID", x + 3, y + 6, 0xFF777F88, x, y, w, h);
            return;
        }
        String value = currentRecipeId();
        outline(s, g, x, y, w, h, value.isEmpty() ? (recipeIdFocused ? 0xFF75AEE8 : 0xFF5A636D) : (isValidRecipeId(value) ? 0xFF55B978 : 0xFFD95C5C));
        if (value.isEmpty()) EditorOverlay.recipeIdText(s, g, "Recipe ID", x + 3, y + 6, 0xFFABB5C0, x, y, w, h);
        else {
            // The selection bounds are clamped so that `substring` cannot overrun a shorter stored
            // ID.
            int selectionStart = Math.min(selectionStart(), value.length());
            int selectionEnd = Math.min(selectionEnd(), value.length());
            if (recipeIdFocused && selectionStart < selectionEnd) {
                int selectionX = x + 3 + textWidth(s, value.substring(0, selectionStart));
                EditorOverlay.recipeIdInternalFill(s, g, selectionX, y + 3,
                    Math.min(x + w - 2, selectionX + Math.max(1, textWidth(s, value.substring(selectionStart, selectionEnd)))),
                    y + h - 2, 0xFF0000FF);
            }
            EditorOverlay.recipeIdText(s, g, value, x + 3, y + 6, 0xFFF0F2F6, x, y, w, h);
        }
        if (recipeIdFocused) {
            int cursorX = x + 3 + textWidth(s, value.substring(0, Math.max(0, Math.min(recipeIdCursor, value.length()))));
            if (cursorX < x + w - 2) EditorOverlay.recipeIdInternalFill(s, g, cursorX, y + 3, cursorX + 1, y + h - 2, 0xFFFFFFFF);
        }
        if (!value.isEmpty() && !isValidRecipeId(value)) EditorOverlay.recipeIdText(s, g, "Use lowercase: namespace:path", x + 1, y + 22, 0xFFFF7777, x, y, w, h);
    }

    private static String currentRecipeId() {
        return currentMode >= 0 && currentMode < SAVED_RECIPE_IDS.length ? SAVED_RECIPE_IDS[currentMode] : "";
    }

    /**
     * Null becomes empty and overlong text is cut to 120 characters. The cursor is clamped to the
     * new length; the anchor is left for callers to reset or clamp.
     */
    private static void setCurrentRecipeId(String value) {
        if (currentMode < 0 || currentMode >= SAVED_RECIPE_IDS.length) return;
        if (value == null) value = "";
        if (value.length() > MAX_RECIPE_ID_LENGTH) value = value.substring(0, MAX_RECIPE_ID_LENGTH);
        SAVED_RECIPE_IDS[currentMode] = value;
        recipeIdCursor = Math.max(0, Math.min(recipeIdCursor, value.length()));
    }

    /**
     * Any colon leaves the ID unchanged; otherwise "iron_plate" becomes "kubejs:iron_plate".
     */
    private static String normalizeRecipeId(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.indexOf(':') >= 0 ? value : "kubejs:" + value;
    }

    /**
     * Requires exactly one colon, with text on both sides, and lowercase character sets; only the
     * path may contain '/'. Examples: "minecraft:stone" passes, "stone" passes as "kubejs:stone",
     * and "a:b:c", ":x" and "Stone" fail.
     */
    private static boolean isValidRecipeId(String value) {
        if (value == null || value.isEmpty()) return false;
        String full = normalizeRecipeId(value);
        int first = full.indexOf(':');
        if (first <= 0 || first != full.lastIndexOf(':') || first == full.length() - 1) return false;
        String namespace = full.substring(0, first);
        String path = full.substring(first + 1);
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9/._-]+");
    }

    /**
     * The union of the namespace and path character sets plus the colon; uppercase letters are
     * rejected as they are typed.
     */
    private static boolean isAllowedRecipeIdCharacter(char chr) {
        return (chr >= 'a' && chr <= 'z') || (chr >= '0' && chr <= '9')
            || chr == '_' || chr == '-' || chr == '.' || chr == '/' || chr == ':';
    }

    /**
     * A colon is kept only if the text outside the replaced range has none, and then only the
     * first colon in the input. For example, with "a:b" and no selection, pasting "x:y" inserts
     * "xy". The output is capped at 120 characters, and `insertText` trims it further to the space
     * left.
     */
    private static String filteredRecipeIdText(String value) {
        sanitizeRecipeIdCursor();
        if (value == null || value.isEmpty()) return "";
        StringBuilder filtered = new StringBuilder();
        String current = currentRecipeId();
        int selectionStart = hasSelection() ? selectionStart() : recipeIdCursor;
        int selectionEnd = hasSelection() ? selectionEnd() : recipeIdCursor;
        boolean hasColon = (current.substring(0, selectionStart) + current.substring(selectionEnd)).indexOf(':') >= 0;
        for (int i = 0; i < value.length() && filtered.length() < MAX_RECIPE_ID_LENGTH; i++) {
            char chr = value.charAt(i);
            if (!isAllowedRecipeIdCharacter(chr)) continue;
            if (chr == ':') {
                if (hasColon) continue;
                hasColon = true;
            }
            filtered.append(chr);
        }
        return filtered.toString();
    }

    private static void insertText(String rawText) {
        sanitizeRecipeIdCursor();
        if (rawText == null || rawText.isEmpty()) return;
        String current = currentRecipeId();
        int selectionStart = hasSelection() ? selectionStart() : recipeIdCursor;
        int selectionEnd = hasSelection() ? selectionEnd() : recipeIdCursor;
        // The space left counts the selected characters as freed. For example, 118 characters with
        // 3 selected leaves 120 - 115 = 5.
        int available = MAX_RECIPE_ID_LENGTH - (current.length() - (selectionEnd - selectionStart));
        if (available <= 0) return;
        if (rawText.length() > available) rawText = rawText.substring(0, available);
        setCurrentRecipeId(current.substring(0, selectionStart) + rawText + current.substring(selectionEnd));
        // The cursor lands just after the inserted text and any selection ends.
        recipeIdCursor = selectionStart + rawText.length(); recipeIdAnchor = -1;
    }

    private static void replaceSelection(String replacement) {
        sanitizeRecipeIdCursor();
        if (!hasSelection()) return;
        String current = currentRecipeId();
        int start = selectionStart(), end = selectionEnd();
        setCurrentRecipeId(current.substring(0, start) + replacement + current.substring(end));
        recipeIdCursor = start + replacement.length(); recipeIdAnchor = -1;
    }

    /**
     * The first shift-move pins the anchor at the old cursor and later shift-moves keep it; a
     * plain move drops the selection.
     */
    private static void moveCursor(int position, boolean selecting) {
        if (selecting) { if (recipeIdAnchor < 0) recipeIdAnchor = recipeIdCursor; }
        else recipeIdAnchor = -1;
        recipeIdCursor = position;
    }

    /**
     * An anchor equal to the cursor counts as no selection.
     */
    private static boolean hasSelection() { return recipeIdAnchor >= 0 && recipeIdAnchor != recipeIdCursor; }
    private static int selectionStart() { return hasSelection() ? Math.min(recipeIdAnchor, recipeIdCursor) : recipeIdCursor; }
    private static int selectionEnd() { return hasSelection() ? Math.max(recipeIdAnchor, recipeIdCursor) : recipeIdCursor; }
    /**
     * The indexes are clamped first so the substring cannot exceed the string's bounds.
     */
    private static String selectedText(String value) { sanitizeRecipeIdCursor(); return hasSelection() ? value.substring(selectionStart(), selectionEnd()) : ""; }

    /**
     * Non-string clipboard contents, or any clipboard error, yield an empty string, which
     * `insertText` ignores.
     */
    private static String getClipboard() {
        try {
            Object value = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return value instanceof String ? (String) value : "";
        } catch (Throwable ignored) { return ""; }
    }

    private static void setClipboard(String value) {
        try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null); }
        catch (Throwable ignored) {}
    }

    private static void drawModeButton(Object s, Object g, int x, int y, int w, int h, String label,
                                       int mode, int mx, int my, boolean available) throws Exception {
        boolean selected = currentMode == mode;
        previewButton(s, g, x, y, w, h, selected);
        if (available && contains(mx, my, x, y, w, h)) darken(s, g, x, y, w, h);
        text(s, g, label, x + 7, y + 7, selected ? 0xFFFFFFFF : 0xFFD9DCE7);
    }

    private static void drawCraftingLike(Object s, Object g, int cx, int cy, int cw) throws Exception {
        // The slot size is cw/11 clamped to the range 20 to 24: cw 242 gives 22, and cw 330 gives
        // 24.
        int size = Math.max(20, Math.min(24, cw / 11)), gap = 4;
        int gridX = cx + 18, gridY = cy + 47;
        // These fields are the geometry `recipeInputIndexAt` and `handleMouseReleased` read, so
        // they must be refreshed on every draw.
        setInt(s, "recipeSlotSize", size); setInt(s, "recipeSlotGap", gap);
        setInt(s, "recipeInputX", gridX); setInt(s, "recipeInputY", gridY);
        Object[] inputs = (Object[]) get(s, "recipeInputs");
        Object dragStack = get(s, "draggingStack");
        int mx = intField(s, "lastMouseX"), my = intField(s, "lastMouseY");
        if (currentMode == MODE_SHAPELESS) text(s, g, "Shapeless ingredients", gridX, gridY - 14, 0xFFF0F2F6);
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            int index = row * 3 + col;
            int slotX = gridX + col * (size + gap), slotY = gridY + row * (size + gap);
            previewSlot(s, g, slotX, slotY, size);
            // While dragging, the slot under the mouse is outlined and its item hidden to show the
            // drop target.
            boolean hovered = dragStack != null && contains(mx, my, slotX, slotY, size, size);
            if (hovered) outline(s, g, slotX - 1, slotY - 1, size + 2, size + 2, 0xFF86C9FF);
            if (inputs[index] != null && !hovered) renderItem(s, g, inputs[index], slotX + (size - 16) / 2, slotY + (size - 16) / 2);
        }
        // The output is at least 28 px and 8 px bigger than an input slot, so size 22 gives 30.
        // Its top lines up with the grid's middle row.
        int outSize = Math.max(28, size + 8);
        int outX = cx + cw - outSize - 35, outY = gridY + size + gap;
        setInt(s, "recipeOutputSize", outSize); setInt(s, "recipeOutputX", outX); setInt(s, "recipeOutputY", outY);
        drawOutput(s, g, outX, outY, outSize, dragStack, mx, my);
        drawArrow(s, g, gridX + 3 * (size + gap) + 8, outY + outSize / 2, outX - 8);
    }

    private static void drawSmelting(Object s, Object g, int cx, int cy, int cw) throws Exception {
        // A single fixed 34 px input faces a 34 px output on the same row. The gap is written only
        // so the stored geometry stays complete.
        int size = 34;
        int inputX = cx + 32, inputY = cy + 77;
        int outX = cx + cw - size - 34, outY = inputY;
        setInt(s, "recipeSlotSize", size); setInt(s, "recipeSlotGap", 4);
        setInt(s, "recipeInputX", inputX); setInt(s, "recipeInputY", inputY);
        setInt(s, "recipeOutputSize", size); setInt(s, "recipeOutputX", outX); setInt(s, "recipeOutputY", outY);
        Object[] inputs = (Object[]) get(s, "recipeInputs");
        Object dragStack = get(s, "draggingStack");
        int mx = intField(s, "lastMouseX"), my = intField(s, "lastMouseY");
        text(s, g, "Input", inputX + 2, inputY - 16, 0xFFF0F2F6);
        previewSlot(s, g, inputX, inputY, size);
        boolean hovered = dragStack != null && contains(mx, my, inputX, inputY, size, size);
        if (hovered) outline(s, g, inputX - 1, inputY - 1, size + 2, size + 2, 0xFF86C9FF);
        if (inputs[0] != null && !hovered) renderItem(s, g, inputs[0], inputX + (size - 16) / 2, inputY + (size - 16) / 2);
        drawArrow(s, g, inputX + size + 12, inputY + size / 2, outX - 12);
        drawOutput(s, g, outX, outY, size, dragStack, mx, my);
    }

    private static void drawFuelPreview(Object s, Object g, int cx, int cy, int cw) throws Exception {
        int slotSize = 32, slotX = cx + 22, slotY = cy + 57;
        setInt(s, "recipeSlotSize", slotSize); setInt(s, "recipeSlotGap", 4);
        // Parking the geometry at -1000 with an output size of 0 makes every recipe hit test in
        // this mode miss.
        setInt(s, "recipeInputX", -1000); setInt(s, "recipeInputY", -1000);
        setInt(s, "recipeOutputX", -1000); setInt(s, "recipeOutputY", -1000); setInt(s, "recipeOutputSize", 0);
        text(s, g, "Fuel item", slotX, slotY - 15, 0xFFF0F2F6);
        previewSlot(s, g, slotX, slotY, slotSize);
        text(s, g, "Items it can smelt", slotX + 48, slotY - 4, 0xFFD9DCE7);
        field(s, g, slotX + 48, slotY + 10, Math.max(55, cw - 118), 19);
        text(s, g, "8", slotX + 54, slotY + 16, 0xFF7A838E);
        text(s, g, "Calculated burn time: 1600 ticks", slotX, slotY + 52, 0xFFABB5C0);
        previewButton(s, g, slotX, slotY + 72, Math.min(130, cw - 44), 21, false);
        text(s, g, "", slotX + 7, slotY + 79, 0xFF777F88);
        text(s, g, "", slotX, slotY + 103, 0xFF777F88);
    }

    private static void drawOutput(Object s, Object g, int x, int y, int size,
                                   Object dragStack, int mx, int my) throws Exception {
        text(s, g, "Output", x - 2, y - 16, 0xFFF0F2F6);
        previewSlot(s, g, x, y, size);
        boolean hovered = dragStack != null && contains(mx, my, x, y, size, size);
        if (hovered) outline(s, g, x - 1, y - 1, size + 2, size + 2, 0xFF86C9FF);
        Object output = get(s, "recipeOutput");
        if (output != null && !hovered) renderItem(s, g, output, x + (size - 16) / 2, y + (size - 16) / 2);
    }

    private static void drawArrow(Object s, Object g, int startX, int y, int endX) throws Exception {
        // The arrow is skipped when there is no room. Otherwise a shaft is drawn, then two
        // rectangles of different heights that form the head.
        if (endX <= startX) return;
        fill(s, g, startX, y - 1, endX - 4, y + 2, 0xFF9AA4AE);
        fill(s, g, endX - 8, y - 5, endX - 4, y + 6, 0xFF9AA4AE);
        fill(s, g, endX - 4, y - 3, endX, y + 4, 0xFF9AA4AE);
    }

    private static void darken(Object s, Object g, int x, int y, int w, int h) throws Exception {
        // The fill is inset 1 px so the button or field outline stays visible.
        fill(s, g, x + 1, y + 1, x + w - 1, y + h - 1, 0x35000000);
    }

    private static void saveScreenState(Object screen) {
        invokeOptional(screen, "saveState", new Class[0]);
    }

    /**
     * Reverses `onBeginDrag`; a drag from source type 0 took nothing from a slot, so nothing is
     * put back. The drag fields are not cleared here, so callers follow this with
     * `cancelDragWithoutRestore`.
     */
    private static void restoreActiveDrag(Object s) throws Exception {
        Object dragging = get(s, "draggingStack");
        if (dragging == null) return;
        int st = intField(s, "draggingSourceType");
        int si = intField(s, "draggingSourceIndex");
        if (st == 1) {
            Object[] inputs = (Object[]) get(s, "recipeInputs");
            if (si >= 0 && si < inputs.length) inputs[si] = dragging;
        } else if (st == 2) {
            set(s, "recipeOutput", dragging);
        }
    }

    private static void cancelDragWithoutRestore(Object s) throws Exception {
        set(s, "draggingStack", null);
        setInt(s, "draggingSourceType", -1);
        setInt(s, "draggingSourceIndex", -1);
    }

    /**
     * Clears the overlay, every mode's draft and ID, the editing state and the screen class's
     * static search memory, and returns to crafting mode.
     */
    private static void resetAll(Class<?> screenClass) throws Exception {
        EditorOverlay.resetAll();
        for (Object[] mode : SAVED_INPUTS) Arrays.fill(mode, null);
        Arrays.fill(SAVED_OUTPUTS, null);
        Arrays.fill(SAVED_RECIPE_IDS, "");
        currentMode = MODE_CRAFTING;
        recipeIdFocused = false; recipeIdCursor = 0; recipeIdAnchor = -1;
        setStatic(screenClass, "savedSearchText", "");
        setStaticInt(screenClass, "savedPage", 0);
        setStatic(screenClass, "savedSelectedId", "");
    }

    /**
     * Falls back to any public field whose type name ends in ClientLevel or Level when no `level`
     * field exists. Any exception reports an open world, so a failed lookup never triggers a
     * reset.
     */
    private static boolean isWorldOpen() {
        try {
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
            if (minecraftGetInstance == null) minecraftGetInstance = minecraft.getMethod("getInstance");
            Object instance = minecraftGetInstance.invoke(null);
            if (instance == null) return false;
            if (minecraftLevelField == null) {
                try { minecraftLevelField = minecraft.getField("level"); }
                catch (NoSuchFieldException ignored) {
                    for (Field field : minecraft.getFields()) {
                        String type = field.getType().getName();
                        if (type.endsWith(".ClientLevel") || type.endsWith(".Level")) { minecraftLevelField = field; break; }
                    }
                }
            }
            return minecraftLevelField != null && minecraftLevelField.get(instance) != null;
        } catch (Throwable ignored) { return true; }
    }

    private static boolean contains(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are exclusive, and a zero or negative size never contains a
        // point.
        return w > 0 && h > 0 && px >= x && py >= y && px < x + w && py < y + h;
    }

    private static Object get(Object s, String name) throws Exception {
        // `getDeclaredField` sees only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = s.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(s);
    }

    private static void set(Object s, String name, Object v) throws Exception {
        Field f = s.getClass().getDeclaredField(name); f.setAccessible(true); f.set(s, v);
    }

    private static int intField(Object s, String name) throws Exception {
        Field f = s.getClass().getDeclaredField(name); f.setAccessible(true); return f.getInt(s);
    }

    private static void setInt(Object s, String name, int v) throws Exception {
        Field f = s.getClass().getDeclaredField(name); f.setAccessible(true); f.setInt(s, v);
    }

    private static void setBoolean(Object s, String name, boolean v) throws Exception {
        Field f = s.getClass().getDeclaredField(name); f.setAccessible(true); f.setBoolean(s, v);
    }

    private static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(null, v);
    }

    private static void setStaticInt(Class<?> c, String name, int v) throws Exception {
        Field f = c.getDeclaredField(name); f.setAccessible(true); f.setInt(null, v);
    }

    /**
     * Tries the exact signature first, then the first declared method with the same name and
     * argument count; any failure gives null.
     */
    private static Object invokeOptional(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m;
            try { m = target.getClass().getDeclaredMethod(name, types); }
            catch (NoSuchMethodException missing) { m = findMethod(target.getClass(), name, types.length); }
            m.setAccessible(true); return m.invoke(target, args);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * The order of `getDeclaredMethods` is unspecified, so among same-named overloads with equal
     * parameter counts the match is arbitrary.
     */
    private static Method findMethod(Class<?> type, String name, int count) throws NoSuchMethodException {
        for (Method method : type.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == count) return method;
        throw new NoSuchMethodException(name);
    }

    private static void invokeScreen(Object s, String name, Object... args) throws Exception {
        Method method = findMethod(s.getClass(), name, args.length);
        method.setAccessible(true); method.invoke(s, args);
    }

    /**
     * Invokes with a null receiver, so the named screen method must be static.
     */
    private static void invokeScreenStatic(Object s, String name, Object... args) throws Exception {
        Method method = findMethod(s.getClass(), name, args.length);
        method.setAccessible(true); method.invoke(null, args);
    }

    private static void fill(Object s, Object g, int x1, int y1, int x2, int y2, int c) throws Exception { invokeScreenStatic(s, "fill", g, x1, y1, x2, y2, c); }
    private static void outline(Object s, Object g, int x, int y, int w, int h, int c) throws Exception { invokeScreenStatic(s, "outline", g, x, y, w, h, c); }
    private static void text(Object s, Object g, String value, int x, int y, int c) throws Exception { invokeScreen(s, "text", g, value, x, y, c); }
    /**
     * Falls back to 6 px per character when the screen has no usable `textWidth`.
     */
    private static int textWidth(Object s, String value) throws Exception { Object result = invokeOptional(s, "textWidth", new Class[]{String.class}, value); return result instanceof Number ? ((Number) result).intValue() : value.length() * 6; }
    private static void field(Object s, Object g, int x, int y, int w, int h) throws Exception { invokeScreenStatic(s, "field", g, x, y, w, h); }
    private static void previewButton(Object s, Object g, int x, int y, int w, int h, boolean pressed) throws Exception { invokeScreenStatic(s, "previewButton", g, x, y, w, h, pressed); }
    private static void previewSlot(Object s, Object g, int x, int y, int size) throws Exception { invokeScreenStatic(s, "previewSlot", g, x, y, size); }
    private static void renderItem(Object s, Object g, Object stack, int x, int y) throws Exception { invokeScreenStatic(s, "renderItem", g, stack, x, y); }

    private static void log(String message, Throwable t) {
        System.err.println("[KubeJS Recipe Designer] " + message + ":");
        t.printStackTrace();
    }

    /**
     * Clamps the cursor to 0 to length and clamps any anchor of 0 or more, leaving -1 meaning no
     * selection.
     */
    private static void sanitizeRecipeIdCursor() {
        String value = currentRecipeId();
        if (value == null) value = "";
        int max = value.length();
        recipeIdCursor = Math.max(0, Math.min(recipeIdCursor, max));
        if (recipeIdAnchor >= 0) recipeIdAnchor = Math.max(0, Math.min(recipeIdAnchor, max));
    }
}
