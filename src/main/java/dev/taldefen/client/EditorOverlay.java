/*
 * Draws and drives editor fields layered over a recipe designer screen, which it reaches only by
 * reflection. Modes 0 to 2 get a Recipe ID text field and an output amount field; mode 3 gets a
 * fuel slot, a burn-value field and an apply button. The click, key and character handlers each
 * offer the event to FuelExportAndUndoRedo first. Otherwise they send it to whichever field holds
 * focus, and focus, cursor and select-all flags are static, so one field edits at a time. Recipe
 * IDs live in RecipeEditorLogic.SAVED_RECIPE_IDS, indexed by currentMode, with focus, cursor and
 * anchor mirrored back there. Drawing calls screen methods found by name and arity and cached per
 * screen class; layout rectangles are recomputed from the screen's int fields on every call.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Editor overlays for the recipe designer screen: the Recipe ID field and output amount
 * for crafting, shapeless and smelting recipes, and the fuel slot with its burn time
 * field (burn time = value * 200 ticks).
 */
public final class EditorOverlay {

    /**
     * Compared against RecipeEditorLogic.currentMode.
     */
    private static final int MODE_CRAFTING = 0;
    /**
     * Modes 0 to 2 share the Recipe ID and output amount editors, and AMOUNTS holds exactly one
     * entry for each of them; mode 3 uses the fuel editor instead.
     */
    private static final int MODE_SHAPELESS = 1;
    private static final int MODE_SMELTING = 2;
    private static final int MODE_FUEL = 3;

    /**
     * Colors are ARGB ints handed unchanged to the screen's fill, outline and text methods.
     */
    private static final int PANEL_BG = 0xFF171C23, FIELD_BG = 0xFF090C10;
    private static final int BORDER = 0xFF596473, BORDER_FOCUS = 0xFF78AEE8;
    private static final int BORDER_VALID = 0xFF56B870;
    private static final int TEXT = 0xFFF0F0F0, MUTED = 0xFF8A929E, GREEN = 0xFF63C77B, RED = 0xFFFF7777;
    private static final int BUTTON_BG = 0xFF303844, BUTTON_HOVER = 0xFF252C35, BUTTON_DISABLED = 0xFF222831;

    /**
     * One output amount per mode 0 to 2, indexed by currentMode. Every write either sets 1 or goes
     * through parseAndClamp, so no entry drops below 1.
     */
    private static final int[] AMOUNTS = {1, 1, 1};

    /**
     * When amountSelectAll is set, the next typed digit replaces the whole value instead of
     * inserting. amountCursor is a character index into the decimal text of the current amount.
     */
    private static boolean amountFocused;
    private static boolean amountSelectAll;
    private static int amountCursor;

    /**
     * Raw text of the fuel value, counted in items; burnTicks turns it into ticks at 200 per item,
     * so the default "8" gives 1600. fuelCursor starts at 1, the length of "8".
     */
    private static String fuelItemsText = "8";
    private static boolean fuelFocused, fuelSelectAll;
    private static int fuelCursor = 1;

    /**
     * recipeAnchor is the fixed end of a Recipe ID selection and recipeCursor the moving end; -1
     * means there is no selection.
     */
    private static boolean recipeFocused;
    private static int recipeCursor;
    private static int recipeAnchor = -1;
    /**
     * Status message shown under the fuel editor. statusUntil is a System.currentTimeMillis
     * deadline, and drawFuelEditor clears the message once the deadline passes.
     */
    private static String statusText = "";
    private static boolean statusSuccess;
    private static long statusUntil;

    /**
     * Reflective handles on the screen's drawing methods. They are valid only for
     * resolvedScreenClass and are looked up again when a screen of another class arrives.
     */
    private static Method screenFill;
    private static Method screenOutline;
    private static Method screenText;
    private static Method screenTextWidth;
    private static Method screenRenderItem;
    private static Class<?> resolvedScreenClass;

    private EditorOverlay() {}

    /**
     * Returns 1 when this overlay handled the click and -1 otherwise. FuelExportAndUndoRedo gets the click
     * first, and only the left button (0) is handled here.
     */
    public static int handleMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        // The fuel recipe ID handler sees the click before the null and button checks, so it also
        // receives right clicks and null screens.
        if (FuelExportAndUndoRedo.handleFuelRecipeIdClick(screen, mouseX, mouseY, button)) return 1;
        if (screen == null || button != 0) {
            return -1;
        }
        try {
            int mode = currentMode();
            int x = (int) mouseX, y = (int) mouseY;

            // The clear box resets the current mode's amount to 1 and, in fuel mode, the fuel text
            // to "8". It still returns -1, reporting the click as not consumed even though state
            // changed.
            if (contains(x, y, clearBox(screen))) {
                if (mode >= 0 && mode < AMOUNTS.length) AMOUNTS[mode] = 1;
                if (mode == MODE_FUEL) {
                    fuelItemsText = "8";
                    fuelCursor = 1;
                }
                clearFocus();
                clearStatus();
                return -1;
            }

            // Export is only hit-tested in fuel mode, and it is checked before any field box.
            if (mode == MODE_FUEL && contains(x, y, exportBox(screen))) {
                clearFocus();
                exportFuel(screen);
                return 1;
            }

            // Focusing the Recipe ID puts the caret at the end of the stored ID with no selection.
            // It also unfocuses the amount field, the fuel field and the screen's searchFocused
            // flag, so typed characters reach only this field.
            if (mode >= MODE_CRAFTING && mode <= MODE_SMELTING && contains(x, y, recipeIdBox(screen))) {
                recipeFocused = true;
                recipeCursor = currentRecipeId().length();
                recipeAnchor = -1;
                syncRecipeFocus();
                amountFocused = false;
                fuelFocused = false;
                setBoolean(screen, "searchFocused", false);
                clearStatus();
                return 1;
            }

            // Focus arrives with select-all on, so the first digit replaces the value: an amount
            // of 16, clicked and then typed 4, becomes 4.
            if (mode >= MODE_CRAFTING && mode <= MODE_SMELTING && contains(x, y, amountBox(screen))) {
                amountFocused = true;
                amountSelectAll = true;
                amountCursor = Integer.toString(AMOUNTS[mode]).length();
                recipeFocused = false;
                fuelFocused = false;
                clearRecipeIdFocus();
                setBoolean(screen, "searchFocused", false);
                clearStatus();
                return 1;
            }

            // As with the amount field, focus starts with select-all, so typing "2" after the
            // click turns "8" into "2".
            if (mode == MODE_FUEL && contains(x, y, fuelFieldBox(screen))) {
                fuelFocused = true;
                fuelSelectAll = true;
                fuelCursor = fuelItemsText.length();
                recipeFocused = false;
                amountFocused = false;
                clearRecipeIdFocus();
                setBoolean(screen, "searchFocused", false);
                clearStatus();
                return 1;
            }

            // Apply only validates and reports a status. A missing fuel item is checked before the
            // burn value, and errors stay on screen for 2200 ms against 1500 ms for success.
            if (mode == MODE_FUEL && contains(x, y, fuelApplyBox(screen))) {
                clearFocus();
                if (fuelStack(screen) == null) {
                    showStatus("Choose a fuel item first", false, 2200L);
                } else if (burnTicks(fuelItemsText) <= 0) {
                    showStatus("Enter a number greater than 0", false, 2200L);
                } else {
                    showStatus("Fuel settings applied", true, 1500L);
                }
                return 1;
            }

            // A click anywhere else drops focus from all three fields and is reported as
            // unhandled.
            clearFocus();
            return -1;
        } catch (Throwable throwable) {
            log("Click handling failed", throwable);
            return -1;
        }
    }

    public static int handleKeyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        if (FuelExportAndUndoRedo.handleFuelRecipeKey(screen, keyCode, scanCode, modifiers)) return 1;
        try {
            // Priority is amount, then fuel, then Recipe ID. The Recipe ID only takes keys while
            // the mode is 0 to 2, and -1 means no field here wanted the key.
            if (amountFocused) return handleAmountKey(screen, keyCode, modifiers);
            if (fuelFocused) return handleFuelKey(keyCode, modifiers);
            if (recipeFocused && currentMode() >= MODE_CRAFTING && currentMode() <= MODE_SMELTING) return handleRecipeKey(keyCode, modifiers);
            return -1;
        } catch (Throwable throwable) {
            log("Key handling failed", throwable);
            // Unlike the click handler, a failure here reports the key as consumed.
            return 1;
        }
    }

    /**
     * While the amount field is focused, every character is consumed, but only digits change the
     * value.
     */
    public static int handleCharTyped(Object screen, char typedChar, int modifiers) {
        if (FuelExportAndUndoRedo.handleFuelRecipeChar(screen, typedChar, modifiers)) return 1;
        try {
            if (amountFocused) {
                if (typedChar >= '0' && typedChar <= '9') {
                    int mode = currentMode();
                    // A mode outside AMOUNTS swallows the character without editing anything.
                    if (mode < 0 || mode >= AMOUNTS.length) return 1;
                    String text = Integer.toString(AMOUNTS[mode]);
                    String next;
                    // Example: amount 12, cursor 1, typed 5 gives "152", which parseAndClamp caps
                    // at the output's max stack, 64 by default, so the amount becomes 64.
                    if (amountSelectAll) {
                        next = Character.toString(typedChar);
                        amountCursor = 1;
                    } else {
                        int cursor = clamp(amountCursor, 0, text.length());
                        next = text.substring(0, cursor) + typedChar + text.substring(cursor);
                        amountCursor = cursor + 1;
                    }
                    AMOUNTS[mode] = parseAndClamp(next, maxAmount(screen));
                    // After clamping, the caret sits at the end of the stored value's text, which
                    // can differ in length from the text that was typed.
                    amountCursor = Integer.toString(AMOUNTS[mode]).length();
                    amountSelectAll = false;
                }
                return 1;
            }
            if (fuelFocused) {
                // Digits and dots pass this filter. sanitizeFuelText then drops any second dot and
                // caps the text at 10 characters: typing "." at the end of "1.5" gives "1.5." and
                // then "1.5", and the cursor is clamped from 4 to 3.
                if (isFuelCharAllowed(typedChar)) {
                    String next;
                    if (fuelSelectAll) {
                        next = Character.toString(typedChar);
                        fuelCursor = 1;
                    } else {
                        int cursor = clamp(fuelCursor, 0, fuelItemsText.length());
                        next = fuelItemsText.substring(0, cursor) + typedChar + fuelItemsText.substring(cursor);
                        fuelCursor = cursor + 1;
                    }
                    fuelItemsText = sanitizeFuelText(next);
                    fuelCursor = clamp(fuelCursor, 0, fuelItemsText.length());
                    fuelSelectAll = false;
                    clearStatus();
                }
                return 1;
            }
            // With no field focused, -1 lets the character go to other handlers.
            if (!recipeFocused) return -1;
            // Disallowed characters such as uppercase letters or spaces are still consumed while
            // the Recipe ID has focus.
            if (isAllowedRecipeCharacter(typedChar)) replaceRecipeSelection(Character.toString(typedChar));
            return 1;
        } catch (Throwable throwable) {
            log("Character handling failed", throwable);
            return 1;
        }
    }

    /**
     * FuelExportAndUndoRedo.drawFuelRecipeId runs on every path, after this overlay's drawing, even when
     * screen or graphics is null or drawing failed.
     */
    public static void drawAmountField(Object screen, Object graphics) {
        if (screen == null || graphics == null) {
            FuelExportAndUndoRedo.drawFuelRecipeId(screen, graphics);
            return;
        }
        try {
            int mode = currentMode();
            // Fuel mode draws only the fuel editor; modes 0 to 2 draw the Recipe ID and then the
            // amount field; any other mode draws nothing here.
            if (mode == MODE_FUEL) drawFuelEditor(screen, graphics);
            else if (mode >= MODE_CRAFTING && mode <= MODE_SMELTING) {
                drawRecipeIdEditor(screen, graphics);
                drawOutputAmount(screen, graphics, mode);
            }
        } catch (Throwable throwable) {
            log("Drawing failed", throwable);
        }
        FuelExportAndUndoRedo.drawFuelRecipeId(screen, graphics);
    }

    /**
     * Lays out the Previous and Next buttons above the item grid, writes their rectangles into the
     * screen's previous and next fields each frame, then draws the buttons and a page label
     * between them.
     */
    public static void drawItemsHeader(Object screen, Object graphics) {
        if (screen == null || graphics == null) {
            return;
        }
        try {
            int x = intField(screen, "itemsX");
            int y = intField(screen, "itemsY");
            int w = intField(screen, "itemsW");
            int mouseX = intField(screen, "lastMouseX");
            int mouseY = intField(screen, "lastMouseY");

            // Previous / page / Next header drawn above the item grid.
            int buttonY = y + 7;
            int buttonH = 21;
            int previousX = x + 8;
            int nextX = x + w - 8;
            // The Previous width is a quarter of the panel held between 62 and 74: w = 200 gives
            // min(74, max(62, 50)) = 62, and w = 320 gives 74. Next is a fixed 50 wide,
            // right-aligned 8 px from the edge.
            int previousW = Math.min(74, Math.max(62, w / 4));
            int nextW = 50;
            nextX -= nextW;

            // These writes happen before any drawing, so the screen's rectangle fields are updated
            // even if a later draw call throws.
            setIntField(screen, "previousX", previousX);
            setIntField(screen, "previousY", buttonY);
            setIntField(screen, "previousW", previousW);
            setIntField(screen, "previousH", buttonH);
            setIntField(screen, "nextX", nextX);
            setIntField(screen, "nextY", buttonY);
            setIntField(screen, "nextW", nextW);
            setIntField(screen, "nextH", buttonH);

            // Background band behind Previous / page / Next.
            fill(screen, graphics, x + 2, y + 2, x + w - 2, buttonY + buttonH + 4, PANEL_BG);

            int page = intField(screen, "page");
            int pages = pageCount(screen);
            // Previous is enabled past page 0 and Next while a later page exists; the hover shade
            // is only shown on enabled buttons.
            boolean previousEnabled = page > 0;
            boolean nextEnabled = page + 1 < pages;
            drawButton(screen, graphics, previousX, buttonY, previousW, buttonH,
                    "< Previous", previousEnabled,
                    previousEnabled && contains(mouseX, mouseY, previousX, buttonY, previousW, buttonH));
            drawButton(screen, graphics, nextX, buttonY, nextW, buttonH,
                    "Next >", nextEnabled,
                    nextEnabled && contains(mouseX, mouseY, nextX, buttonY, nextW, buttonH));

            // page is zero-based, and the concatenation adds 1 before turning it into text, so
            // page 0 of 3 reads "1 / 3". With no pages the label is "0 / 0".
            String label = pages <= 0 ? "0 / 0" : page + 1 + " / " + pages;
            int labelLeft = previousX + previousW;
            int labelRight = nextX;
            // The label is centered in the gap between the buttons; if it is wider than the gap,
            // max(0, ...) pins it to the end of the Previous button.
            int labelDraw = labelLeft + Math.max(0, (labelRight - labelLeft - textWidth(screen, label)) / 2);
            drawText(screen, graphics, label, labelDraw, buttonY + 6, TEXT);

            // A thin separator below the header.
            fill(screen, graphics, x + 8, buttonY + buttonH + 3, x + w - 8, buttonY + buttonH + 4, BORDER);
        } catch (Throwable throwable) {
            log("Item header drawing failed", throwable);
        }
    }

    /**
     * The new mode value is not used; switching only drops focus from every field and clears the
     * status.
     */
    public static void onModeSwitch(int newMode) {
        clearFocus();
        clearStatus();
    }

    /**
     * Resets every mode's amount to 1 and the fuel text to "8", and drops focus and status; saved
     * Recipe IDs are left alone.
     */
    public static void resetAll() {
        Arrays.fill(AMOUNTS, 1);
        fuelItemsText = "8";
        fuelCursor = 1;
        clearFocus();
        clearStatus();
    }


    public static void recipeIdInternalFill(Object screen, Object graphics, int x1, int y1, int x2, int y2, int color) {
        // Intentionally empty.
    }


    public static void recipeIdText(Object screen, Object graphics, String text, int textX, int textY, int textColor, int areaX, int areaY, int areaWidth, int areaHeight) {
        // Intentionally empty. Recipe ID text is rendered by drawRecipeIdEditor.
    }

    /**
     * Modes without an amount entry, such as fuel, report 1.
     */
    public static int outputAmount(int mode) {
        return mode >= 0 && mode < AMOUNTS.length ? AMOUNTS[mode] : 1;
    }

    /**
     * A max below 1 is treated as 1: clampAmount(100, 0) is 1 and clampAmount(100, 64) is 64.
     */
    public static int clampAmount(int value, int max) {
        return clamp(value, 1, Math.max(1, max));
    }

    /**
     * Public form of burnTicks: "8" gives 1600, "0.5" gives 100, and blank or unparsable text
     * gives -1.
     */
    public static int burnTime(String value) {
        return burnTicks(value);
    }

    /**
     * Edits the ID stored for the current mode in place and returns 1 for every key, so all keys
     * are consumed while this field has focus. The trailing sync mirrors the caret and anchor into
     * RecipeEditorLogic.
     */
    private static int handleRecipeKey(int keyCode, int modifiers) throws Exception {
        // Bit 2 is Control and bit 1 is Shift in the modifier mask.
        boolean control = (modifiers & 2) != 0;
        boolean shift = (modifiers & 1) != 0;
        String text = currentRecipeId();
        // Ctrl+A
        if (control && keyCode == 65) {
            recipeAnchor = 0;
            recipeCursor = text.length();
            syncRecipeFocus();
            return 1;
        }
        // Ctrl+C
        if (control && keyCode == 67) {
            // Copy does nothing when there is no selection; it never copies the whole ID
            // implicitly.
            if (hasRecipeSelection()) setClipboard(text.substring(recipeSelectionStart(), recipeSelectionEnd()));
            return 1;
        }
        // Ctrl+X
        if (control && keyCode == 88) {
            if (hasRecipeSelection()) {
                setClipboard(text.substring(recipeSelectionStart(), recipeSelectionEnd()));
                replaceRecipeSelection("");
            }
            return 1;
        }
        // Ctrl+V
        if (control && keyCode == 86) {
            // Paste keeps only characters allowed in an ID, so "Minecraft:Stone" becomes
            // "inecraft:tone". replaceRecipeSelection then caps the result at 120 characters.
            String clipboard = getClipboard();
            StringBuilder cleaned = new StringBuilder();
            for (int i = 0; i < clipboard.length(); i++) {
                char character = clipboard.charAt(i);
                if (isAllowedRecipeCharacter(character)) cleaned.append(character);
            }
            replaceRecipeSelection(cleaned.toString());
            return 1;
        }
        switch (keyCode) {
            // Backspace
            case 259 -> {
                // Without a selection, Backspace builds a one-character selection ending at the
                // caret and deletes it. For "abc" with the caret at 2, the anchor becomes 1, the
                // text becomes "ac" and the caret moves to 1.
                if (hasRecipeSelection()) replaceRecipeSelection("");
                else if (recipeCursor > 0) {
                    recipeAnchor = recipeCursor - 1;
                    replaceRecipeSelection("");
                }
            }
            // Delete
            case 261 -> {
                // Delete selects the character after the caret, so after the removal the caret
                // keeps its index.
                if (hasRecipeSelection()) replaceRecipeSelection("");
                else if (recipeCursor < text.length()) {
                    recipeAnchor = recipeCursor + 1;
                    replaceRecipeSelection("");
                }
            }
            // Left, Right, Home, End
            case 263 -> moveRecipeCursor(-1, shift);
            // With Shift held, setRecipeCursor keeps or sets the anchor, so the selection grows
            // from where the first Shift move started.
            case 262 -> moveRecipeCursor(1, shift);
            case 268 -> setRecipeCursor(0, shift);
            case 269 -> setRecipeCursor(text.length(), shift);
            // Enter, keypad Enter, Escape
            case 257, 335, 256 -> {
                // Enter or Escape only releases focus and keeps the text; the trailing sync writes
                // the unfocused state to RecipeEditorLogic.
                recipeFocused = false;
                clearRecipeIdFocus();
            }
            default -> { }
        }
        syncRecipeFocus();
        return 1;
    }

    /**
     * The amount field has no range selection, only select-all. Every key is consumed while it is
     * focused.
     */
    private static int handleAmountKey(Object screen, int keyCode, int modifiers) throws Exception {
        int mode = currentMode();
        // In a mode without an amount entry, focus is dropped instead of editing.
        if (mode < 0 || mode >= AMOUNTS.length) {
            amountFocused = false;
            return 1;
        }
        String text = Integer.toString(AMOUNTS[mode]);
        boolean control = (modifiers & 2) != 0;
        // Ctrl+A
        if (control && keyCode == 65) {
            amountSelectAll = true;
            amountCursor = text.length();
            return 1;
        }
        // Ctrl+C
        if (control && keyCode == 67) {
            // Copy always takes the whole value, whether or not select-all is on.
            setClipboard(text);
            return 1;
        }
        // Ctrl+V
        if (control && keyCode == 86) {
            // Paste keeps only digits, so "x32 items" gives 32. A clipboard with no digits leaves
            // the amount unchanged.
            String digits = digitsOnly(getClipboard());
            if (!digits.isEmpty()) {
                AMOUNTS[mode] = parseAndClamp(digits, maxAmount(screen));
                amountCursor = Integer.toString(AMOUNTS[mode]).length();
            }
            amountSelectAll = false;
            return 1;
        }
        switch (keyCode) {
            // Enter, keypad Enter, Escape
            case 257, 335, 256 -> amountFocused = false;
            // Backspace, Delete
            case 259, 261 -> {
                // The field never becomes empty: deleting with select-all on, or deleting the only
                // digit, sets the amount to 1.
                if (amountSelectAll || text.length() <= 1) {
                    AMOUNTS[mode] = 1;
                } else {
                    // Backspace removes the character before the caret and Delete the one at it,
                    // with the index clamped into the text. For "64" with the caret at 2,
                    // Backspace removes index 1 and leaves 6; with the caret at 0, Backspace uses
                    // index 0.
                    int index = keyCode == 259 ? Math.max(0, amountCursor - 1) : Math.min(text.length() - 1, amountCursor);
                    String next = text.substring(0, index) + text.substring(index + 1);
                    AMOUNTS[mode] = parseAndClamp(next, maxAmount(screen));
                }
                amountCursor = Integer.toString(AMOUNTS[mode]).length();
                amountSelectAll = false;
            }
            // Left, Right, Home, End
            case 263 -> amountCursor = Math.max(0, amountCursor - 1);
            // Arrow moves are clamped to the range 0 to the text length and do not clear
            // amountSelectAll.
            case 262 -> amountCursor = Math.min(text.length(), amountCursor + 1);
            case 268 -> amountCursor = 0;
            case 269 -> amountCursor = text.length();
            default -> { }
        }
        return 1;
    }

    /**
     * The fuel field does not depend on the mode index, so it needs no range check. Every key is
     * consumed while the field has focus.
     */
    private static int handleFuelKey(int keyCode, int modifiers) throws Exception {
        boolean control = (modifiers & 2) != 0;
        // Ctrl+A
        if (control && keyCode == 65) {
            fuelSelectAll = true;
            fuelCursor = fuelItemsText.length();
            return 1;
        }
        // Ctrl+C
        if (control && keyCode == 67) {
            setClipboard(fuelItemsText);
            return 1;
        }
        // Ctrl+V
        if (control && keyCode == 86) {
            // Pasted text is sanitized like typed text, and a clipboard with no usable characters
            // falls back to "8".
            fuelItemsText = sanitizeFuelText(getClipboard());
            if (fuelItemsText.isEmpty()) fuelItemsText = "8";
            fuelCursor = fuelItemsText.length();
            fuelSelectAll = false;
            clearStatus();
            return 1;
        }
        switch (keyCode) {
            // Enter, keypad Enter, Escape
            case 257, 335, 256 -> fuelFocused = false;
            // Backspace
            case 259 -> {
                // Unlike the amount field, the fuel text may become empty. burnTicks then returns
                // -1, so the editor shows an invalid burn time and disables Apply.
                if (fuelSelectAll) {
                    fuelItemsText = "";
                    fuelCursor = 0;
                } else if (fuelCursor > 0) {
                    int cursor = clamp(fuelCursor, 0, fuelItemsText.length());
                    fuelItemsText = fuelItemsText.substring(0, cursor - 1) + fuelItemsText.substring(cursor);
                    fuelCursor = cursor - 1;
                }
                fuelSelectAll = false;
                clearStatus();
            }
            // Delete
            case 261 -> {
                if (fuelSelectAll) {
                    fuelItemsText = "";
                    fuelCursor = 0;
                } else if (fuelCursor < fuelItemsText.length()) {
                    int cursor = clamp(fuelCursor, 0, fuelItemsText.length());
                    // Delete removes the character at the caret and leaves the caret index
                    // unchanged.
                    fuelItemsText = fuelItemsText.substring(0, cursor) + fuelItemsText.substring(cursor + 1);
                }
                fuelSelectAll = false;
                clearStatus();
            }
            // Left, Right, Home, End
            case 263 -> fuelCursor = Math.max(0, fuelCursor - 1);
            case 262 -> fuelCursor = Math.min(fuelItemsText.length(), fuelCursor + 1);
            case 268 -> fuelCursor = 0;
            case 269 -> fuelCursor = fuelItemsText.length();
            default -> { }
        }
        return 1;
    }

    /**
     * The border color is chosen in order: focused, then empty, then valid (green), then invalid
     * (red).
     */
    private static void drawRecipeIdEditor(Object screen, Object graphics) throws Exception {
        int mode = currentMode();
        if (mode < MODE_CRAFTING || mode > MODE_FUEL) return;
        int[] box = recipeIdBox(screen);
        String text = currentRecipeId();
        boolean valid = text.isEmpty() || isValidRecipeId(text);
        int border = recipeFocused ? BORDER_FOCUS : text.isEmpty() ? BORDER : valid ? BORDER_VALID : RED;
        // The text is clipped to the box and scrolled horizontally so the caret stays visible.
        fill(screen, graphics, box[0], box[1], box[0] + box[2], box[1] + box[3], FIELD_BG);
        outline(screen, graphics, box[0], box[1], box[2], box[3], border);
        if (text.isEmpty() && !recipeFocused) {
            drawText(screen, graphics, "Recipe ID", box[0] + 5, box[1] + 6, MUTED);
        } else {
            // The visible window of text keeps the caret in view. start moves right until the text
            // from start to the caret fits in available - 2 pixels, and end then moves right for
            // as long as the window still fits.
            int available = Math.max(8, box[2] - 10);
            int cursor = clamp(recipeCursor, 0, text.length());
            int start = 0;
            while (start < cursor && textWidth(screen, text.substring(start, cursor)) > available - 2) start++;
            int end = start;
            while (end < text.length() && textWidth(screen, text.substring(start, end + 1)) <= available) end++;
            drawText(screen, graphics, text.substring(start, end), box[0] + 5, box[1] + 6, TEXT);
            // The caret blinks by showing only in every other 500 ms slice of the clock.
            if (recipeFocused && ((System.currentTimeMillis() / 500L) & 1L) == 0L) {
                // The caret x is capped 4 px inside the right border, so it stays in the box even
                // when the text is cut off.
                int caretX = Math.min(box[0] + 5 + textWidth(screen, text.substring(start, Math.max(start, cursor))), box[0] + box[2] - 4);
                fill(screen, graphics, caretX, box[1] + 4, caretX + 1, box[1] + box[3] - 4, TEXT);
            }
        }
        // The hint is drawn 3 px below the box, only for non-empty IDs that fail isValidRecipeId.
        if (!text.isEmpty() && !valid) drawText(screen, graphics, "Use lowercase: namespace:path", box[0] + 1, box[1] + box[3] + 3, RED);
    }

    /**
     * Expects a mode from 0 to 2, since it indexes AMOUNTS directly; drawAmountField only calls it
     * for those modes.
     */
    private static void drawOutputAmount(Object screen, Object graphics, int mode) throws Exception {
        int[] box = amountBox(screen);
        int ox = intField(screen, "recipeOutputX");
        int oy = intField(screen, "recipeOutputY");
        // An output size below 18 is treated as 18, the same floor amountBox uses, so the cover
        // and the field line up.
        int outputSize = Math.max(18, intField(screen, "recipeOutputSize"));
        // Cover the area above the output slot before drawing the amount field.
        fill(screen, graphics, ox - 8, oy - 22, ox + outputSize + 8, oy - 1, PANEL_BG);
        drawField(screen, graphics, box, amountFocused);
        String text = Integer.toString(AMOUNTS[mode]);
        // The value is centered in the box, with a 3 px floor when the text is wider than the box.
        int textX = box[0] + Math.max(3, (box[2] - textWidth(screen, text)) / 2);
        drawText(screen, graphics, text, textX, box[1] + 5, TEXT);
        if (amountFocused && ((System.currentTimeMillis() / 500L) & 1L) == 0L) {
            int caretX = Math.min(box[0] + box[2] - 3, textX + textWidth(screen, text));
            fill(screen, graphics, caretX, box[1] + 3, caretX + 1, box[1] + box[3] - 3, TEXT);
        }
    }

    /**
     * Besides drawing, this writes the fuel layout into the screen's recipeInput, recipeSlot and
     * recipeOutput fields every frame, so the screen's own slot fields follow this geometry.
     */
    private static void drawFuelEditor(Object screen, Object graphics) throws Exception {
        int x = intField(screen, "centerX");
        int y = intField(screen, "centerY");
        int w = intField(screen, "centerW");
        int searchY = intField(screen, "searchY");
        int mouseX = intField(screen, "lastMouseX");
        int mouseY = intField(screen, "lastMouseY");

        // Paint the panel above the search field.
        fill(screen, graphics, x + 2, y + 2, x + w - 2, searchY - 6, PANEL_BG);

        int fuelX = x + 32;
        int fuelY = y + 77;
        // outputX is x + w - 68 and outputY is y + 77, the same corner fuelFieldBox returns, so
        // the burn-value field covers the output position. The two calculations must change
        // together.
        int outputX = x + w - 34 - 34;
        int outputY = fuelY;

        setIntField(screen, "recipeInputX", fuelX);
        setIntField(screen, "recipeInputY", fuelY);
        setIntField(screen, "recipeSlotSize", 34);
        setIntField(screen, "recipeSlotGap", 1000);
        setIntField(screen, "recipeOutputX", outputX);
        setIntField(screen, "recipeOutputY", outputY);
        setIntField(screen, "recipeOutputSize", 34);
        drawText(screen, graphics, "Fuel", fuelX + 2, fuelY - 16, TEXT);
        drawSlot(screen, graphics, fuelX, fuelY, 34);

        Object fuel = fuelStack(screen);
        if (fuel != null) {
            // A 16 px item is centered in the 34 px slot, which is an offset of (34 - 16) / 2 = 9.
            renderItem(screen, graphics, fuel, fuelX + (34 - 16) / 2, fuelY + (34 - 16) / 2);
        }
        // The arrow runs from 12 px right of the fuel slot to 12 px before the field, at the
        // slot's vertical middle (34 / 2 = 17).
        drawArrow(screen, graphics, fuelX + 34 + 12, outputX - 12, fuelY + 17);

        int[] field = fuelFieldBox(screen);
        drawField(screen, graphics, field, fuelFocused);
        // Text wider than the field, less 8 px of padding, is cut and ends in "...".
        String visible = trimPixels(screen, fuelItemsText.isEmpty() ? "" : fuelItemsText, field[2] - 8);
        int textX = field[0] + Math.max(4, (field[2] - textWidth(screen, visible)) / 2);
        drawText(screen, graphics, visible, textX, field[1] + 10, TEXT);
        if (fuelFocused && ((System.currentTimeMillis() / 500L) & 1L) == 0L) {
            int caretX = Math.min(field[0] + field[2] - 4, textX + textWidth(screen, visible));
            fill(screen, graphics, caretX, field[1] + 6, caretX + 1, field[1] + field[3] - 6, TEXT);
        }

        int ticks = burnTicks(fuelItemsText);
        // The readout uses the same conversion as Apply, so "1.5" shows 300 ticks.
        String burnText = ticks > 0 ? "Calculated burn time: " + ticks + " ticks" : "Calculated burn time: invalid";
        drawText(screen, graphics, burnText, x + Math.max(10, (w - textWidth(screen, burnText)) / 2), fuelY + 34 + 18, ticks > 0 ? TEXT : RED);

        int[] applyBox = fuelApplyBox(screen);
        // Apply is drawn enabled only when a fuel item is present and the burn value gives
        // positive ticks; its text is drawn as an empty string.
        boolean enabled = fuel != null && ticks > 0;
        boolean hovered = enabled && contains(mouseX, mouseY, applyBox);
        drawButton(screen, graphics, applyBox[0], applyBox[1], applyBox[2], applyBox[3], "", enabled, hovered);

        if (!statusText.isEmpty()) {
            // Expired status text is cleared when it is next drawn. The message sits 10 px under
            // Apply, but no lower than 16 px above the search field.
            if (System.currentTimeMillis() < statusUntil) {
                int statusX = x + Math.max(8, (w - textWidth(screen, statusText)) / 2);
                int statusY = Math.min(searchY - 16, applyBox[1] + applyBox[3] + 10);
                drawText(screen, graphics, statusText, statusX, statusY, statusSuccess ? GREEN : RED);
            } else {
                clearStatus();
            }
        }
    }

    /**
     * Darkens the first left-rail entry and the export button while the mouse is over them.
     */
    public static void drawHoverEffects(Object screen, Object graphics) {
        if (screen == null || graphics == null) {
            return;
        }
        try {
            // Reads the screen's stored mouse position rather than taking it as a parameter, so
            // hover follows whatever the screen last recorded.
            int mouseX = intField(screen, "lastMouseX");
            int mouseY = intField(screen, "lastMouseY");

            // First entry in the left rail.
            int firstRecipeX = intField(screen, "leftX") + 7;
            // The first rail entry is assumed to sit 113 px below the rail top, inset 7 px on each
            // side and 21 px tall.
            int firstRecipeY = intField(screen, "leftY") + 113;
            int recipeW = intField(screen, "leftW") - 14;
            int recipeH = 21;
            if (contains(mouseX, mouseY, firstRecipeX, firstRecipeY, recipeW, recipeH)) {
                darkenOverlay(screen, graphics, firstRecipeX, firstRecipeY, recipeW, recipeH);
            }

            // Export Fuel button.
            int[] export = exportBox(screen);
            if (contains(mouseX, mouseY, export)) {
                darkenOverlay(screen, graphics, export[0], export[1], export[2], export[3]);
            }
        } catch (Throwable throwable) {
            log("Hover drawing failed", throwable);
        }
    }

    /**
     * Draws a 4 px tall shaft, then three rectangles for the head that narrow from 12 to 8 to 4 px
     * tall. Spans of 10 px or less draw nothing.
     */
    private static void drawArrow(Object screen, Object graphics, int left, int right, int centerY) throws Exception {
        if (right <= left + 10) return;
        // The head starts 8 px before the right end: 3 px full height, 2 px medium, and the rest
        // at shaft height.
        int head = right - 8;
        fill(screen, graphics, left, centerY - 2, head, centerY + 2, MUTED);
        fill(screen, graphics, head, centerY - 6, head + 3, centerY + 6, MUTED);
        fill(screen, graphics, head + 3, centerY - 4, head + 5, centerY + 4, MUTED);
        fill(screen, graphics, head + 5, centerY - 2, right, centerY + 2, MUTED);
    }

    /**
     * A semi-transparent black fill inset by 1 px, so the element's outline stays visible under
     * the shade.
     */
    private static void darkenOverlay(Object screen, Object graphics, int x, int y, int w, int h) throws Exception {
        fill(screen, graphics, x + 1, y + 1, x + w - 1, y + h - 1, 0x35000000);
    }

    private static void exportFuel(Object screen) {
        FuelExportAndUndoRedo.exportFuel(screen);
    }

    /**
     * The fuel item is the first element of the screen's recipeInputs array. A non-array value or
     * an empty array gives null, which the editor treats as "no fuel chosen".
     */
    private static Object fuelStack(Object screen) throws Exception {
        Object value = objectField(screen, "recipeInputs");
        if (value instanceof Object[] array && array.length > 0) return array[0];
        return null;
    }

    /**
     * Looks up the item's registry key through BuiltInRegistries.ITEM.getKey and returns its text
     * form. A null stack or a null key gives "".
     */
    private static String stackId(Object stack) throws Exception {
        if (stack == null) return "";
        Object item = findMethod(stack.getClass(), "getItem", 0).invoke(stack);
        Object registry = findField(Class.forName("net.minecraft.core.registries.BuiltInRegistries"), "ITEM").get(null);
        Object key = findCompatibleMethod(registry.getClass(), "getKey", item).invoke(registry, item);
        return key == null ? "" : key.toString();
    }

    /**
     * Returns a positive tick count or -1. Zero, negative, NaN, infinite, unparsable or
     * overflowing values all give -1.
     */
    private static int burnTicks(String value) {
        try {
            if (value == null || value.isBlank()) return -1;
            double number = Double.parseDouble(value);
            if (!Double.isFinite(number) || number <= 0) return -1;
            // Rounding means small values can still work: "0.003" gives 0.6, which rounds to 1
            // tick, while "0.002" rounds to 0 and is rejected.
            long ticks = Math.round(number * 200D);
            // Values past Integer.MAX_VALUE ticks are rejected instead of truncated: "99999999"
            // items is about 2e10 ticks and gives -1.
            return ticks > 0 && ticks <= Integer.MAX_VALUE ? (int) ticks : -1;
        } catch (RuntimeException exception) {
            return -1;
        }
    }

    private static boolean isFuelCharAllowed(char character) {
        return (character >= '0' && character <= '9') || character == '.';
    }

    /**
     * Keeps digits and the first dot only, in order, and stops at 10 kept characters: "a1.2.3"
     * becomes "1.23". Null gives "".
     */
    private static String sanitizeFuelText(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        boolean dot = false;
        // The 10-character cap counts output characters, so characters that are dropped do not use
        // up the limit.
        for (int i = 0; i < value.length() && out.length() < 10; i++) {
            char character = value.charAt(i);
            if (character >= '0' && character <= '9') {
                out.append(character);
            } else if (character == '.' && !dot) {
                dot = true;
                out.append(character);
            }
        }
        return out.toString();
    }

    /**
     * Lowercase letters, digits and the characters _ - . / : are the only ones allowed; uppercase
     * is rejected rather than lowercased.
     */
    private static boolean isAllowedRecipeCharacter(char character) {
        return (character >= 'a' && character <= 'z')
                || (character >= '0' && character <= '9')
                || character == '_'
                || character == '-'
                || character == '.'
                || character == '/'
                || character == ':';
    }

    private static boolean isValidRecipeId(String id) {
        if (id == null || id.isBlank()) return false;
        // An ID without a colon is checked as if it were prefixed with "kubejs:", so "foo/bar"
        // counts as valid.
        String complete = id.contains(":") ? id : "kubejs:" + id;
        // The namespace may not contain "/", the path may, and exactly one colon is allowed:
        // "a:b:c" and ":x" both fail.
        return complete.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    /**
     * Replaces the selection, or inserts at the caret when there is none, writes the result back
     * through setCurrentRecipeId, and puts the caret just after the inserted text with no
     * selection.
     */
    private static void replaceRecipeSelection(String replacement) throws Exception {
        String text = currentRecipeId();
        int start = hasRecipeSelection() ? recipeSelectionStart() : clamp(recipeCursor, 0, text.length());
        int end = hasRecipeSelection() ? recipeSelectionEnd() : start;
        String next = text.substring(0, start) + replacement + text.substring(end);
        // The stored ID is capped at 120 characters, and pasted text past that limit is dropped.
        if (next.length() > 120) next = next.substring(0, 120);
        setCurrentRecipeId(next);
        // The caret is clamped to the new length, so when truncation cuts off part of an insert
        // the caret ends at the end of the text.
        recipeCursor = clamp(start + replacement.length(), 0, next.length());
        recipeAnchor = -1;
        syncRecipeFocus();
    }

    private static void moveRecipeCursor(int delta, boolean select) throws Exception {
        setRecipeCursor(clamp(recipeCursor + delta, 0, currentRecipeId().length()), select);
    }

    /**
     * Moves the caret, either keeping a selection or dropping it.
     */
    private static void setRecipeCursor(int position, boolean select) throws Exception {
        if (select) {
            // The first Shift move anchors at the old caret, and later Shift moves leave that
            // anchor where it is.
            if (recipeAnchor < 0) recipeAnchor = recipeCursor;
        } else {
            recipeAnchor = -1;
        }
        recipeCursor = clamp(position, 0, currentRecipeId().length());
        syncRecipeFocus();
    }

    /**
     * An anchor equal to the caret counts as no selection, so Shift-moving back to the start
     * position ends the selection.
     */
    private static boolean hasRecipeSelection() {
        return recipeAnchor >= 0 && recipeAnchor != recipeCursor;
    }

    private static int recipeSelectionStart() {
        return Math.min(recipeAnchor, recipeCursor);
    }

    private static int recipeSelectionEnd() {
        return Math.max(recipeAnchor, recipeCursor);
    }

    /**
     * Sits 12 px inside the center panel, 19 px tall, and at least 80 px wide even on narrow
     * panels.
     */
    private static int[] recipeIdBox(Object screen) throws Exception {
        int x = intField(screen, "centerX");
        int y = intField(screen, "centerY");
        int width = intField(screen, "centerW");
        return new int[] {x + 12, y + 12, Math.max(80, width - 24), 19};
    }

    private static int[] amountBox(Object screen) throws Exception {
        int ox = intField(screen, "recipeOutputX");
        int oy = intField(screen, "recipeOutputY");
        int os = Math.max(18, intField(screen, "recipeOutputSize"));
        // The width is the output size held between 30 and 42. For os = 18, width 30 gives x = ox
        // + (18 - 30) / 2 = ox - 6. The box runs from 22 px to 4 px above the slot.
        int width = clamp(os, 30, 42);
        // A small box centered above the output slot.
        return new int[] {ox + (os - width) / 2, oy - 22, width, 18};
    }

    private static int[] fuelFieldBox(Object screen) throws Exception {
        int x = intField(screen, "centerX");
        int y = intField(screen, "centerY");
        int w = intField(screen, "centerW");
        int size = 34;
        // A fixed 34x34 field in place of the output slot.
        return new int[] {x + w - size - 34, y + 77, size, size};
    }

    private static int[] fuelApplyBox(Object screen) throws Exception {
        return FuelExportAndUndoRedo.fuelApplyBox(screen);
    }

    private static int[] exportBox(Object screen) throws Exception {
        int x = intField(screen, "outerX"), y = intField(screen, "outerY"), w = intField(screen, "outerW"), h = intField(screen, "outerH");
        // A 96 x 20 button whose right edge is 8 px and bottom edge 7 px inside the outer panel.
        return new int[] {x + w - 104, y + h - 27, 96, 20};
    }

    /**
     * A 70 x 20 box, 94 px from the outer panel's left edge, on the same row as export.
     */
    private static int[] clearBox(Object screen) throws Exception {
        int x = intField(screen, "outerX"), y = intField(screen, "outerY"), h = intField(screen, "outerH");
        return new int[] {x + 94, y + h - 27, 70, 20};
    }

    /**
     * Uses the output stack's getMaxStackSize, at least 1. With no output, or on any reflective
     * failure, it falls back to 64.
     */
    private static int maxAmount(Object screen) {
        try {
            Object output = objectField(screen, "recipeOutput");
            if (output == null) return 64;
            Object value = findMethod(output.getClass(), "getMaxStackSize", 0).invoke(output);
            return value instanceof Number number ? Math.max(1, number.intValue()) : 64;
        } catch (Throwable throwable) {
            return 64;
        }
    }

    private static int parseAndClamp(String value, int max) {
        try {
            // Non-digits are stripped before parsing. An empty result, or a digit string too large
            // for int, ends in the catch and gives 1.
            return clamp(Integer.parseInt(digitsOnly(value)), 1, Math.max(1, max));
        } catch (RuntimeException exception) {
            return 1;
        }
    }

    /**
     * Keeps ASCII digits 0 to 9 in order; null gives "".
     */
    private static String digitsOnly(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character >= '0' && character <= '9') out.append(character);
        }
        return out.toString();
    }

    private static String currentRecipeId() throws Exception {
        int mode = currentMode();
        // The ID array and currentMode are looked up reflectively on every call, with no caching.
        String[] ids = (String[]) findField(logicClass(), "SAVED_RECIPE_IDS").get(null);
        if (mode < 0 || mode >= ids.length || ids[mode] == null) return "";
        // Recipe IDs are stored per mode in RecipeEditorLogic.SAVED_RECIPE_IDS. A mode outside that
        // array or a null entry reads as "".
        return ids[mode];
    }

    /**
     * Writes into the shared array in place, so RecipeEditorLogic sees the new ID at once. Null is
     * stored as "", and a mode outside the array is ignored.
     */
    private static void setCurrentRecipeId(String value) throws Exception {
        int mode = currentMode();
        String[] ids = (String[]) findField(logicClass(), "SAVED_RECIPE_IDS").get(null);
        if (mode >= 0 && mode < ids.length) ids[mode] = value == null ? "" : value;
    }

    /**
     * Reads RecipeEditorLogic.currentMode fresh on each call, so mode changes elsewhere take
     * effect at once.
     */
    private static int currentMode() throws Exception {
        return findField(logicClass(), "currentMode").getInt(null);
    }

    /**
     * The logic class is resolved by name each time instead of being referenced directly.
     */
    private static Class<?> logicClass() throws ClassNotFoundException {
        return Class.forName("dev.taldefen.client.RecipeEditorLogic");
    }

    /**
     * Mirrors the local recipe-ID focus, cursor and anchor into RecipeEditorLogic. Failures are logged
     * and never thrown, so callers continue.
     */
    private static void syncRecipeFocus() {
        try {
            Class<?> logic = logicClass();
            findField(logic, "recipeIdFocused").setBoolean(null, recipeFocused);
            findField(logic, "recipeIdCursor").setInt(null, recipeCursor);
            findField(logic, "recipeIdAnchor").setInt(null, recipeAnchor);
        } catch (Throwable throwable) {
            log("Could not synchronize Recipe ID focus", throwable);
        }
    }


    /**
     * Drops the focus and the selection but keeps recipeCursor, then mirrors the change into
     * RecipeEditorLogic.
     */
    private static void clearRecipeIdFocus() {
        recipeFocused = false;
        recipeAnchor = -1;
        syncRecipeFocus();
    }

    /**
     * Unfocuses all three fields and clears both select-all flags.
     */
    private static void clearFocus() {
        amountFocused = false;
        amountSelectAll = false;
        fuelFocused = false;
        fuelSelectAll = false;
        clearRecipeIdFocus();
    }

    /**
     * Messages last at least 250 ms, whatever duration is asked for.
     */
    private static void showStatus(String value, boolean success, long duration) {
        statusText = value == null ? "" : value;
        statusSuccess = success;
        // The deadline is absolute wall-clock time; drawFuelEditor compares it against the clock
        // on each frame.
        statusUntil = System.currentTimeMillis() + Math.max(250L, duration);
    }

    private static void clearStatus() {
        statusText = "";
        statusSuccess = false;
        statusUntil = 0L;
    }

    /**
     * Reads the clipboard through Minecraft.getInstance().keyboardHandler. Any failure, or a null
     * result, gives "".
     */
    private static String getClipboard() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = findMethod(minecraftClass, "getInstance", 0).invoke(null);
            Object handler = objectField(minecraft, "keyboardHandler");
            Object value = findMethod(handler.getClass(), "getClipboard", 0).invoke(handler);
            return value == null ? "" : value.toString();
        } catch (Throwable throwable) {
            return "";
        }
    }

    private static void setClipboard(String value) {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = findMethod(minecraftClass, "getInstance", 0).invoke(null);
            Object handler = objectField(minecraft, "keyboardHandler");
            findMethod(handler.getClass(), "setClipboard", 1).invoke(handler, value == null ? "" : value);
        } catch (Throwable ignored) {
            // Clipboard is optional; the shared editor state remains unchanged.
        }
    }

    /**
     * Prefers the screen's own pageCount(), with negatives raised to 0.
     */
    private static int pageCount(Object screen) throws Exception {
        try {
            Object value = findMethod(screen.getClass(), "pageCount", 0).invoke(screen);
            return value instanceof Number number ? Math.max(0, number.intValue()) : 0;
        } catch (Throwable throwable) {
            Object filtered = objectField(screen, "filteredItems");
            // The fallback assumes 30 items per page and rounds up: 61 items gives (61 + 29) / 30
            // = 3 pages, and 0 items gives 0.
            if (filtered instanceof List<?> list) return (list.size() + 29) / 30;
            return 0;
        }
    }

    /**
     * Looks up all five drawing methods together, so the cache always refers to one screen class.
     */
    private static void resolveScreenMethods(Object screen) throws Exception {
        // Cache hit: the same screen class as last time, with methods already resolved.
        if (screen != null && screen.getClass() == resolvedScreenClass && screenFill != null) return;
        Class<?> type = screen.getClass();
        screenFill = findMethod(type, "fill", 6);
        screenOutline = findMethod(type, "outline", 6);
        screenText = findMethod(type, "text", 5);
        screenTextWidth = findMethod(type, "textWidth", 1);
        screenRenderItem = findMethod(type, "renderItem", 4);
        resolvedScreenClass = type;
    }

    private static void fill(Object screen, Object graphics, int x1, int y1, int x2, int y2, int color) throws Exception {
        resolveScreenMethods(screen);
        // Static screen methods are invoked with a null receiver, and instance methods on the
        // screen itself.
        screenFill.invoke(Modifier.isStatic(screenFill.getModifiers()) ? null : screen, graphics, x1, y1, x2, y2, color);
    }

    private static void outline(Object screen, Object graphics, int x, int y, int width, int height, int color) throws Exception {
        resolveScreenMethods(screen);
        screenOutline.invoke(Modifier.isStatic(screenOutline.getModifiers()) ? null : screen, graphics, x, y, width, height, color);
    }

    private static void drawText(Object screen, Object graphics, String text, int x, int y, int color) throws Exception {
        resolveScreenMethods(screen);
        screenText.invoke(Modifier.isStatic(screenText.getModifiers()) ? null : screen, graphics, text, x, y, color);
    }

    private static int textWidth(Object screen, String text) throws Exception {
        resolveScreenMethods(screen);
        Object value = screenTextWidth.invoke(Modifier.isStatic(screenTextWidth.getModifiers()) ? null : screen, text == null ? "" : text);
        // A width method that returns something other than a Number counts as 0 px, which leaves
        // text left-aligned by the callers' centering math.
        return value instanceof Number number ? number.intValue() : 0;
    }

    private static void renderItem(Object screen, Object graphics, Object stack, int x, int y) throws Exception {
        resolveScreenMethods(screen);
        screenRenderItem.invoke(Modifier.isStatic(screenRenderItem.getModifiers()) ? null : screen, graphics, stack, x, y);
    }

    /**
     * An input field is a dark fill with a border that turns the focus color while it is focused.
     */
    private static void drawField(Object screen, Object graphics, int[] box, boolean focused) throws Exception {
        fill(screen, graphics, box[0], box[1], box[0] + box[2], box[1] + box[3], FIELD_BG);
        outline(screen, graphics, box[0], box[1], box[2], box[3], focused ? BORDER_FOCUS : BORDER);
    }

    private static void drawSlot(Object screen, Object graphics, int x, int y, int size) throws Exception {
        // A slot is a base fill, an outer border and a second outline inset 3 px.
        fill(screen, graphics, x, y, x + size, y + size, 0xFF202731);
        outline(screen, graphics, x, y, size, size, BORDER);
        outline(screen, graphics, x + 3, y + 3, size - 6, size - 6, 0xFF10151B);
    }

    private static void drawButton(Object screen, Object graphics, int x, int y, int width, int height,
            String text, boolean enabled, boolean hovered) throws Exception {
        // The fill is chosen in order: disabled, then hovered, then normal.
        fill(screen, graphics, x, y, x + width, y + height, !enabled ? BUTTON_DISABLED : hovered ? BUTTON_HOVER : BUTTON_BG);
        outline(screen, graphics, x, y, width, height, enabled ? BORDER : 0xFF454D58);
        drawText(screen, graphics, text, x + Math.max(3, (width - textWidth(screen, text)) / 2), y + 6, enabled ? TEXT : MUTED);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise characters are dropped from the end until
     * the rest plus "..." fits, and if even "..." alone is too wide, "..." is returned anyway.
     */
    private static String trimPixels(Object screen, String value, int width) throws Exception {
        if (value == null) return "";
        if (textWidth(screen, value) <= width) return value;
        String ellipsis = "...";
        // end counts down from the full length, so the longest fitting prefix is kept.
        int end = value.length();
        while (end > 0 && textWidth(screen, value.substring(0, end) + ellipsis) > width) end--;
        return value.substring(0, end) + ellipsis;
    }

    /**
     * Searches declared methods up the superclass chain first, so private methods are found, then
     * public ones including interface methods. The first match on name and parameter count wins,
     * and overloads with the same arity are not told apart.
     */
    private static Method findMethod(Class<?> type, String name, int arity) throws NoSuchMethodException {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arity) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        // This second pass finds public methods declared only on interfaces, which the superclass
        // walk does not visit.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + arity);
    }

    /**
     * Like findMethod, but picks the first one-parameter method whose parameter type accepts the
     * argument's class. A null argument matches the first one-parameter method with that name.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object argument) throws NoSuchMethodException {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1) {
                    Class<?> parameter = method.getParameterTypes()[0];
                    if (argument == null || parameter.isInstance(argument) || parameter.isAssignableFrom(argument.getClass())) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                Class<?> parameter = method.getParameterTypes()[0];
                if (argument == null || parameter.isInstance(argument) || parameter.isAssignableFrom(argument.getClass())) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Walks the superclass chain only, nearest class first, so a subclass field hides a superclass
     * field of the same name. Interface fields are not searched.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Continue searching the superclass chain.
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * The field is looked up on the instance's runtime class, so subclasses of the screen are
     * covered.
     */
    private static int intField(Object instance, String name) throws Exception {
        return findField(instance.getClass(), name).getInt(instance);
    }

    private static Object objectField(Object instance, String name) throws Exception {
        return findField(instance.getClass(), name).get(instance);
    }

    private static void setBoolean(Object instance, String name, boolean value) throws Exception {
        findField(instance.getClass(), name).setBoolean(instance, value);

    }

    private static void setIntField(Object instance, String name, int value) throws Exception {
        findField(instance.getClass(), name).setInt(instance, value);
    }

    /**
     * When min is greater than max, min wins: clamp(5, 3, 1) gives 3.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean contains(int x, int y, int boxX, int boxY, int width, int height) {
        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        return x >= boxX && y >= boxY && x < boxX + width && y < boxY + height;
    }

    private static boolean contains(int x, int y, int[] box) {
        // A null array, or one with fewer than four entries, never contains a point.
        return box != null && box.length >= 4 && contains(x, y, box[0], box[1], box[2], box[3]);
    }

    private static void log(String message, Throwable throwable) {
        // Every overlay failure goes to standard error with this fixed prefix, followed by the
        // stack trace when one is given.
        System.err.println("[KubeJS Recipe Designer] " + message);
        if (throwable != null) throwable.printStackTrace(System.err);
    }
}
