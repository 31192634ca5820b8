/*
 * Adds a Create mechanical crafting editor to a recipe editing screen that it reaches only through
 * reflection. afterRender draws a "Create Crafting" button in the screen's type list and, while
 * the editor is open, a 9x9 input grid, an output slot, a recipe ID field and bottom buttons over
 * the center panel. mouseClicked, mouseReleased, keyPressed and charTyped route input to the
 * editor and return true when they consume it. All editor state is static: the 81 input stacks,
 * the output, the ID text with its cursor and anchor, the drag origin and the status line. Drags
 * reuse the screen's draggingStack field and endDrag method. Export writes a KubeJS script under
 * the game directory, and every entry point is gated on a cached check that the Create mod is
 * loaded.
 */
package dev.taldefen.client;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CreateCraftingEditor {
    /**
     * Side length of the input grid; inputs are indexed row * GRID + column, so 0..80, and GRID *
     * GRID (81) is used elsewhere to mean the output slot.
     */
    private static final int GRID = 9;

    /**
     * Row-major input stacks where null means an empty cell; being static, the contents survive
     * closing and reopening the editor.
     */
    private static final Object[] CREATE_INPUTS = new Object[GRID * GRID];

    private static Object createOutput;

    /**
     * True while the editor replaces the center panel; set by the Create button and cleared by a
     * type button click, the close key code, or Create not being loaded.
     */
    private static boolean createMode;

    /**
     * Tri-state cache: null until isCreateInstalled has run once, then the stored answer.
     */
    private static Boolean createInstalled;

    /**
     * Edited as typed; it is trimmed, lowercased and given a namespace only at export time.
     */
    private static String recipeId = "kubejs:create_mechanical_recipe";

    private static boolean recipeIdFocused;

    /**
     * Cursor and anchor are character indices into recipeId in 0..length; when they are equal
     * there is no selection, otherwise the selection runs from the smaller to the larger.
     */
    private static int recipeIdCursor = recipeId.length();

    private static int recipeIdAnchor = recipeIdCursor;

    /**
     * Origin of an editor-started drag: -1 for none, 0..80 for a grid cell, 81 for the output; a
     * drop that misses every target puts the stack back there.
     */
    private static int customDragSource = -1;

    private static String status = "";

    /**
     * Time in epoch milliseconds until which the status line is drawn.
     */
    private static long statusUntil;

    /**
     * Pattern symbols are handed out from this string in order of first appearance, so its length
     * caps the number of distinct ingredients; space is absent because the pattern uses it for
     * empty cells.
     */
    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!$%&()*+,-./:;<=>?@[]^_{|}~`";

    private CreateCraftingEditor() {
    }

    /**
     * Runs after the screen has drawn and swallows every Throwable so a reflection failure cannot
     * break rendering; the button is drawn before the editor so it stays visible while the editor
     * is open.
     */
    public static void afterRender(Object screen, Object graphics, int mouseX, int mouseY) {
        try {
            if (!isCreateInstalled()) {
                createMode = false;
                return;
            }
            drawCreateButton(screen, graphics, mouseX, mouseY);
            if (!createMode) {
                return;
            }
            drawCreateEditor(screen, graphics, mouseX, mouseY);
        } catch (Throwable e) {
            log("Could not render Create Mechanical Crafting editor", e);
        }
    }

    /**
     * Hit tests run in a fixed order (Create button, type buttons, ID field, grid, output, bottom
     * buttons, panel background), and the first match decides; true tells the screen the click is
     * consumed, and a failure also consumes it.
     */
    public static boolean mouseClicked(Object screen, double mouseX, double mouseY, int button) {
        if (button != 0 || !isCreateInstalled()) {
            return false;
        }
        try {
            if (onCreateButton(screen, mouseX, mouseY)) {
                createMode = true;
                recipeIdFocused = false;
                status("Create Mechanical Crafting editor opened");
                return true;
            }
            if (!createMode) {
                return false;
            }
            // A click on one of the type list's buttons closes the editor
            // and leaves the click to the screen, which chooses that type.
            if ((Integer) method(CustomRecipeEditor.class, "typeButtonAt", 3).invoke(null, screen, mouseX, mouseY) >= 0) {
                createMode = false;
                recipeIdFocused = false;
                return false;
            }

            Geometry geometry = geometry(screen);
            // The 19-pixel height matches the drawn field; focusing puts the cursor at the end and
            // drops any selection.
            if (contains(mouseX, mouseY, geometry.idX, geometry.idY, geometry.idW, 19)) {
                recipeIdFocused = true;
                recipeIdCursor = recipeId.length();
                recipeIdAnchor = recipeIdCursor;
                return true;
            }
            // A click anywhere other than the ID field removes focus before the other targets are
            // tested.
            recipeIdFocused = false;

            int slot = slotAt(geometry, mouseX, mouseY);
            if (slot >= 0) {
                // Picking up removes the stack from the cell and records the cell, so
                // mouseReleased can return it if the drop misses.
                Object stack = CREATE_INPUTS[slot];
                if (!isEmpty(screen, stack)) {
                    CREATE_INPUTS[slot] = null;
                    setDragging(screen, stack);
                    customDragSource = slot;
                }
                return true;
            }

            if (contains(mouseX, mouseY, geometry.outputX, geometry.outputY, 22, 22)) {
                if (!isEmpty(screen, createOutput)) {
                    Object stack = createOutput;
                    createOutput = null;
                    setDragging(screen, stack);
                    // GRID * GRID marks the output slot as the drag origin.
                    customDragSource = GRID * GRID;
                }
                return true;
            }

            // The bottom button row sits 27 pixels above the outer panel's bottom; the export and
            // import rectangles here must match the ones drawCreateEditor draws.
            int buttonY = intField(screen, "outerY") + intField(screen, "outerH") - 27;
            int outerX = intField(screen, "outerX");
            int outerW = intField(screen, "outerW");
            if (contains(mouseX, mouseY, outerX + 94, buttonY, 70, 20)) {
                clearCreateRecipe();
                status("Create recipe cleared");
                return true;
            }
            if (contains(mouseX, mouseY, outerX + outerW - 104, buttonY, 96, 20)) {
                exportCreateRecipe(screen);
                return true;
            }
            if (contains(mouseX, mouseY, outerX + 8, buttonY, 80, 20)) {
                status("Create JEI importing will be added in a later v1.1 test");
                return true;
            }

            // Swallow clicks on the editor panel above the search bar.
            int searchY = intField(screen, "searchY");
            // Example: centerY 40 and searchY 260 give a 216-pixel-tall area; Math.max keeps the
            // height at zero when the search bar is higher than the panel.
            if (contains(mouseX, mouseY, geometry.centerX, geometry.centerY, geometry.centerW, Math.max(0, searchY - geometry.centerY - 4))) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            log("Create editor mouse click failed", e);
            return true;
        }
    }

    /**
     * Drops whatever the screen is dragging, including stacks picked up outside the editor, into a
     * grid cell or the output, overwriting what was there and storing a copy; other drops return
     * an editor-started drag to its origin or are left to the screen.
     */
    public static boolean mouseReleased(Object screen, double mouseX, double mouseY, int button) {
        if (button != 0 || !createMode || !isCreateInstalled()) {
            return false;
        }
        try {
            Geometry geometry = geometry(screen);
            // The dragged stack is read from the screen's field, so the editor and the screen
            // share one drag state.
            Object dragged = getField(screen, "draggingStack");
            if (isEmpty(screen, dragged)) {
                return false;
            }
            int slot = slotAt(geometry, mouseX, mouseY);
            if (slot >= 0) {
                CREATE_INPUTS[slot] = copyStack(dragged);
                // endDrag clears the screen's drag state, and resetting customDragSource keeps a
                // later miss from restoring a stale origin.
                finishDrag(screen);
                customDragSource = -1;
                return true;
            }
            if (contains(mouseX, mouseY, geometry.outputX, geometry.outputY, 22, 22)) {
                createOutput = copyStack(dragged);
                finishDrag(screen);
                customDragSource = -1;
                return true;
            }
            // A drag that began outside the editor and missed its targets is left for the screen
            // to handle.
            if (customDragSource < 0) {
                return false;
            }
            if (customDragSource < CREATE_INPUTS.length) {
                CREATE_INPUTS[customDragSource] = copyStack(dragged);
            } else {
                createOutput = copyStack(dragged);
            }
            finishDrag(screen);
            customDragSource = -1;
            return true;
        } catch (Throwable e) {
            log("Create editor mouse release failed", e);
            return true;
        }
    }

    /**
     * The close code works whenever the editor is open, even without focus; the other codes act
     * only while the ID field is focused, and then every key is consumed.
     */
    public static boolean keyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        if (!createMode) {
            return false;
        }
        if (keyCode == 256) {
            createMode = false;
            recipeIdFocused = false;
            return true;
        }
        if (!recipeIdFocused) {
            return false;
        }
        // Modifier bit 2 is read as control and bit 1 as shift.
        boolean control = (modifiers & 2) != 0;
        boolean shift = (modifiers & 1) != 0;
        try {
            // Selects the whole ID: for "kubejs:a" the anchor goes to 0 and the cursor to 8.
            if (control && keyCode == 65) {
                recipeIdAnchor = 0;
                recipeIdCursor = recipeId.length();
                return true;
            }
            if (control && keyCode == 67) {
                setClipboard(selectedText());
                return true;
            }
            if (control && keyCode == 88) {
                setClipboard(selectedText());
                replaceSelection("");
                return true;
            }
            if (control && keyCode == 86) {
                // filterId drops disallowed characters from the clipboard text and keeps at most
                // 128 of them before it replaces the selection.
                replaceSelection(filterId(getClipboard()));
                return true;
            }
            // Removes the selection or, with none, the character before the cursor: "ab|c" becomes
            // "a|c" as the cursor moves from 2 to 1.
            if (keyCode == 259) {
                if (hasSelection()) {
                    replaceSelection("");
                } else if (recipeIdCursor > 0) {
                    recipeId = recipeId.substring(0, recipeIdCursor - 1) + recipeId.substring(recipeIdCursor);
                    recipeIdCursor--;
                    recipeIdAnchor = recipeIdCursor;
                }
                return true;
            }
            // Removes the selection or the character after the cursor; the cursor index stays
            // where it is.
            if (keyCode == 261) {
                if (hasSelection()) {
                    replaceSelection("");
                } else if (recipeIdCursor < recipeId.length()) {
                    recipeId = recipeId.substring(0, recipeIdCursor) + recipeId.substring(recipeIdCursor + 1);
                }
                return true;
            }
            if (keyCode == 263 || keyCode == 262) {
                // Moves one step and clamps to 0..length; holding shift leaves the anchor in place
                // so the selection grows.
                int next = Math.max(0, Math.min(recipeId.length(), recipeIdCursor + (keyCode == 263 ? -1 : 1)));
                recipeIdCursor = next;
                if (!shift) {
                    recipeIdAnchor = next;
                }
                return true;
            }
            if (keyCode == 268 || keyCode == 269) {
                // Jumps to the start or the end, again keeping the anchor when shift is held.
                recipeIdCursor = keyCode == 268 ? 0 : recipeId.length();
                if (!shift) {
                    recipeIdAnchor = recipeIdCursor;
                }
                return true;
            }
            // These two codes only remove focus; the editor stays open.
            if (keyCode == 257 || keyCode == 335) {
                recipeIdFocused = false;
                return true;
            }
            // Consume all other keys while the ID field is active.
            return true;
        } catch (Throwable e) {
            log("Create Recipe ID key handling failed", e);
            return true;
        }
    }

    /**
     * Inserts one allowed character over the selection, and nothing once the ID already has 128
     * characters; returning true even for rejected characters keeps typed text from reaching the
     * screen while the field is focused.
     */
    public static boolean charTyped(Object screen, char chr, int modifiers) {
        if (!createMode || !recipeIdFocused) {
            return false;
        }
        if (isAllowedIdChar(chr) && recipeId.length() < 128) {
            replaceSelection(String.valueOf(chr));
        }
        return true;
    }

    private static void drawCreateButton(Object screen, Object graphics, int mouseX, int mouseY) throws Exception {
        // The button lines up with the type list's buttons: 7 pixels in from each side of the left
        // panel.
        int x = intField(screen, "leftX") + 7;
        int y = createButtonY(screen);
        int w = intField(screen, "leftW") - 14;
        // Clipped above and below to the type list's window, as CustomRecipeEditor draws its type
        // buttons; the label, wider than the button on narrow screens, keeps its full width.
        int top = intField(screen, "leftY") + 24;
        // Math.max keeps the clip window at least one pixel tall when the left panel is very
        // short.
        int bottom = top + Math.max(1, intField(screen, "leftH") - 29);
        // The scissor spans from x 0 to the screen width, so it clips only vertically.
        method(graphics.getClass(), "enableScissor", 4).invoke(graphics, 0, top, intField(screen, "width"), bottom);
        boolean hover = onCreateButton(screen, mouseX, mouseY);
        previewButton(screen, graphics, x, y, w, 21, true);
        if (hover) {
            // A translucent overlay one pixel inside the border marks hover.
            fill(screen, graphics, x + 1, y + 1, x + w - 1, y + 20, 0x552A65B7);
        }
        String text = "Create Crafting";
        // The label is centered with at least a 4-pixel inset: a 100-pixel button and an 80-pixel
        // label start the text at x + 10; the text is brighter while the editor is open.
        text(screen, graphics, text, x + Math.max(4, (w - textWidth(screen, text)) / 2), y + 7, createMode ? 0xFFFFFFFF : 0xFFD9E7FF);
        method(graphics.getClass(), "disableScissor", 0).invoke(graphics);
    }

    /**
     * The button takes the place after the type list's last type and moves with the list's
     * scroll: leftY + 141, below Fuel, when the list holds only the four vanilla types.
     */
    private static int createButtonY(Object screen) throws Exception {
        return intField(screen, "leftY") + 29 + CompactCompressorLayout.typeCount() * 28
                - (int) Math.round(field(CustomRecipeEditor.class, "typeScroll").getDouble(null));
    }

    /**
     * Only the part inside the type list's window takes clicks, as with the type buttons.
     */
    private static boolean onCreateButton(Object screen, double mouseX, double mouseY) throws Exception {
        return (Boolean) method(CustomRecipeEditor.class, "insideTypeViewport", 3).invoke(null, screen, mouseX, mouseY)
                && contains(mouseX, mouseY, intField(screen, "leftX") + 7, createButtonY(screen), intField(screen, "leftW") - 14, 21);
    }

    /**
     * Draws the panel, the ID field with a caret, the grid, the output area, the bottom buttons,
     * the status line and finally the dragged stack, using the same geometry as the click
     * handlers.
     */
    private static void drawCreateEditor(Object screen, Object graphics, int mouseX, int mouseY) throws Exception {
        Geometry geometry = geometry(screen);
        int searchY = intField(screen, "searchY");
        // The panel is at least 190 pixels tall and otherwise stretches to 4 pixels above the
        // search bar: centerY 40 and searchY 300 give bottom 296 and height 256.
        int panelBottom = Math.max(geometry.centerY + 190, searchY - 4);
        int panelH = panelBottom - geometry.centerY;
        fill(screen, graphics, geometry.centerX, geometry.centerY, geometry.centerX + geometry.centerW, geometry.centerY + panelH, 0xFF171C25);
        outline(screen, graphics, geometry.centerX, geometry.centerY, geometry.centerW, panelH, 0xFF5A6D8A);

        text(screen, graphics, "Create Mechanical Crafting - v1.1", geometry.centerX + 10, geometry.centerY + 8, 0xFFE8F1FF);
        text(screen, graphics, "Recipe ID", geometry.idX, geometry.idY - 11, 0xFFCAD5E4);
        field(screen, graphics, geometry.idX, geometry.idY, geometry.idW, 19);
        text(screen, graphics, recipeId, geometry.idX + 4, geometry.idY + 6, 0xFFFFFFFF);
        // The caret blinks on 500 ms half-periods and shows in the even ones; its x is the pixel
        // width of the text before the cursor, with Math.min guarding an index past the end.
        if (recipeIdFocused && ((System.currentTimeMillis() / 500L) & 1L) == 0L) {
            int caretX = geometry.idX + 4 + textWidth(screen, recipeId.substring(0, Math.min(recipeIdCursor, recipeId.length())));
            fill(screen, graphics, caretX, geometry.idY + 4, caretX + 1, geometry.idY + 16, 0xFFFFFFFF);
        }

        text(screen, graphics, "9x9 crafting grid", geometry.gridX, geometry.gridY - 12, 0xFFBFCDE0);
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                // Cells step by 17 pixels (16-pixel slot plus 1-pixel gap): column 2, row 1 gives
                // index 11 at gridX + 34, gridY + 17.
                int index = y * GRID + x;
                int px = geometry.gridX + x * (geometry.slot + geometry.gap);
                int py = geometry.gridY + y * (geometry.slot + geometry.gap);
                previewSlot(screen, graphics, px, py, geometry.slot);
                Object stack = CREATE_INPUTS[index];
                if (!isEmpty(screen, stack)) {
                    // At 0.72 scale a 16-pixel item fits inside the 16-pixel slot with its 2-pixel
                    // inset.
                    renderScaledItem(screen, graphics, stack, px + 2, py + 2, 0.72f);
                }
            }
        }

        // The remove-original option is shown disabled until JEI import exists.
        text(screen, graphics, "Remove original recipe", geometry.outputX - 16, geometry.centerY + 47, 0xFF7F8998);
        outline(screen, graphics, geometry.outputX - 28, geometry.centerY + 45, 10, 10, 0xFF5A6473);
        text(screen, graphics, "Available after JEI import", geometry.outputX - 28, geometry.centerY + 61, 0xFF747F8F);
        drawArrow(screen, graphics, geometry.outputX - 35, geometry.outputY + 7);
        text(screen, graphics, "Output", geometry.outputX - 2, geometry.outputY - 13, 0xFFCAD5E4);
        previewSlot(screen, graphics, geometry.outputX, geometry.outputY, 22);
        if (!isEmpty(screen, createOutput)) {
            renderScaledItem(screen, graphics, createOutput, geometry.outputX + 3, geometry.outputY + 3, 1.0f);
        }
        field(screen, graphics, geometry.outputX - 4, geometry.outputY + 31, 30, 18);
        // The count field always shows 1, and export writes no count.
        text(screen, graphics, "1", geometry.outputX + 8, geometry.outputY + 37, 0xFFFFFFFF);

        int buttonY = intField(screen, "outerY") + intField(screen, "outerH") - 27;
        int outerX = intField(screen, "outerX");
        int outerW = intField(screen, "outerW");
        // These rectangles must match the ones mouseClicked tests for export and import.
        previewButton(screen, graphics, outerX + outerW - 104, buttonY, 96, 20, true);
        text(screen, graphics, "Export Create", outerX + outerW - 94, buttonY + 7, 0xFFFFFFFF);
        previewButton(screen, graphics, outerX + 8, buttonY, 80, 20, false);
        text(screen, graphics, "Import JEI", outerX + 20, buttonY + 7, 0xFF888E98);

        if (!status.isEmpty() && System.currentTimeMillis() < statusUntil) {
            text(screen, graphics, status, geometry.centerX + 12, panelBottom - 17, 0xFF9ED0FF);
        }

        Object dragged = getField(screen, "draggingStack");
        // Drawn last so it sits above everything else, with the -8 offsets centering a 16-pixel
        // item on the cursor.
        if (!isEmpty(screen, dragged)) {
            renderScaledItem(screen, graphics, dragged, mouseX - 8, mouseY - 8, 1.0f);
        }
    }

    /**
     * Recomputed on every call from the screen's center panel fields, so layout follows resizes
     * without any cached state.
     */
    private static Geometry geometry(Object screen) throws Exception {
        Geometry geometry = new Geometry();
        geometry.centerX = intField(screen, "centerX");
        geometry.centerY = intField(screen, "centerY");
        geometry.centerW = intField(screen, "centerW");
        geometry.idX = geometry.centerX + 12;
        geometry.idY = geometry.centerY + 26;
        // ID width is centerW - 24 clamped to 150..350: centerW 400 gives 350, centerW 120 gives
        // 150.
        geometry.idW = Math.max(150, Math.min(350, geometry.centerW - 24));
        geometry.slot = 16;
        geometry.gap = 1;
        geometry.gridX = geometry.centerX + 14;
        geometry.gridY = geometry.centerY + 87;
        int gridSpan = GRID * geometry.slot + (GRID - 1) * geometry.gap;
        // The grid spans 9 * 16 + 8 = 152 pixels, so the output sits 66 pixels to its right unless
        // that would leave less than 42 pixels to the panel edge: centerX 100, centerW 400, gridX
        // 114 give min(458, 332) = 332.
        geometry.outputX = Math.min(geometry.centerX + geometry.centerW - 42, geometry.gridX + gridSpan + 66);
        geometry.outputY = geometry.gridY + 58;
        return geometry;
    }

    /**
     * Maps a mouse position to a cell index, or -1 for outside the grid or on a gap pixel.
     */
    private static int slotAt(Geometry geometry, double mouseX, double mouseY) {
        int x = (int) Math.floor(mouseX) - geometry.gridX;
        int y = (int) Math.floor(mouseY) - geometry.gridY;
        // This test must come before the division, because integer division truncates toward zero
        // and -5 / 17 would give column 0.
        if (x < 0 || y < 0) {
            return -1;
        }
        int step = geometry.slot + geometry.gap;
        int column = x / step;
        int row = y / step;
        if (column < 0 || column >= GRID || row < 0 || row >= GRID) {
            return -1;
        }
        // Remainders 16 fall on the gap: x offset 33 gives column 1 with remainder 16, so -1,
        // while offset 20 gives column 1 with remainder 3, a hit.
        if (x % step >= geometry.slot || y % step >= geometry.slot) {
            return -1;
        }
        return row * GRID + column;
    }

    /**
     * Empties the grid and the output but leaves the recipe ID as it is.
     */
    private static void clearCreateRecipe() {
        for (int i = 0; i < CREATE_INPUTS.length; i++) {
            CREATE_INPUTS[i] = null;
        }
        createOutput = null;
    }

    /**
     * Checks the ID, then the output, then the ingredients, reporting each problem through the
     * status line instead of throwing; it then crops the grid to the bounding box of filled cells
     * and writes one script file.
     */
    private static void exportCreateRecipe(Object screen) {
        try {
            String id = normalizeRecipeId(recipeId);
            // An ID that is blank after trimming fails here; one without a namespace has already
            // been given kubejs: by normalizeRecipeId.
            if (id.isEmpty() || !id.contains(":")) {
                status("Recipe ID must look like kubejs:recipe_name");
                return;
            }
            if (isEmpty(screen, createOutput)) {
                status("Add an output item first");
                return;
            }

            int minX = GRID;
            int minY = GRID;
            int maxX = -1;
            int maxY = -1;
            for (int y = 0; y < GRID; y++) {
                for (int x = 0; x < GRID; x++) {
                    if (!isEmpty(screen, CREATE_INPUTS[y * GRID + x])) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            // maxX is still -1 only when no cell holds a stack.
            if (maxX < 0) {
                status("Add at least one ingredient");
                return;
            }

            // Cells whose item IDs match share one symbol, and LinkedHashMap keeps
            // first-appearance order so the key lists A, B, C in pattern order.
            Map<String, Character> symbols = new LinkedHashMap<>();
            StringBuilder pattern = new StringBuilder();
            // Each bounding-box row becomes one quoted pattern string: filled cells at columns 2
            // and 4 of row 3 with the same item give the single row 'A A'.
            for (int y = minY; y <= maxY; y++) {
                if (y > minY) {
                    pattern.append(",\n");
                }
                pattern.append("      '");
                for (int x = minX; x <= maxX; x++) {
                    Object stack = CREATE_INPUTS[y * GRID + x];
                    if (isEmpty(screen, stack)) {
                        pattern.append(' ');
                    } else {
                        String itemId = stackId(screen, stack);
                        Character symbol = symbols.get(itemId);
                        if (symbol == null) {
                            // Running out of symbols stops the export before anything is written.
                            if (symbols.size() >= SYMBOLS.length()) {
                                status("Too many unique ingredients for this test");
                                return;
                            }
                            symbol = SYMBOLS.charAt(symbols.size());
                            symbols.put(itemId, symbol);
                        }
                        pattern.append(symbol.charValue());
                    }
                }
                pattern.append("'");
            }

            StringBuilder key = new StringBuilder();
            int i = 0;
            for (Map.Entry<String, Character> entry : symbols.entrySet()) {
                if (i++ > 0) {
                    key.append(",\n");
                }
                key.append("      '").append(escapeJs(String.valueOf(entry.getValue()))).append("': '")
                        .append(escapeJs(entry.getKey())).append("'");
            }

            // The ID becomes part of the file name: "kubejs:foo/bar" gives Krd.kubejs_foo_bar.js.
            String safePath = id.replace(':', '_').replace('/', '_');
            // The script calls Create's mechanical_crafting with the output item ID, the pattern
            // rows and the symbol-to-item key, then sets the recipe ID.
            String script = "ServerEvents.recipes(event => {\n" +
                    "  event.recipes.create.mechanical_crafting(\n" +
                    "    '" + escapeJs(stackId(screen, createOutput)) + "',\n" +
                    "    [\n" + pattern + "\n    ],\n" +
                    "    {\n" + key + "\n    }\n" +
                    "  ).id('" + escapeJs(id) + "')\n" +
                    "})\n";

            Path directory = gameDirectory().resolve("kubejs").resolve("server_scripts");
            Files.createDirectories(directory);
            String fileName = "Krd." + safePath + ".js";
            Path file = directory.resolve(fileName);
            // Files.writeString with no options creates the file or truncates an existing one, so
            // exporting the same ID again replaces the previous script.
            Files.writeString(file, script, StandardCharsets.UTF_8);
            status("Create recipe exported: " + fileName);
            System.out.println("[KRD v1.1] Exported Create mechanical crafting recipe to " + file);
        } catch (Throwable e) {
            // The status line shows only the exception's simple class name; the full trace goes to
            // the log.
            status("Create export failed: " + e.getClass().getSimpleName());
            log("Create export failed", e);
        }
    }

    /**
     * Scans the client instance's fields, superclasses included, and returns the first one named
     * gameDirectory or typed File or Path whose value is a File or Path, so field order decides;
     * on any failure it falls back to the user.dir property, or "." when that is unset.
     */
    private static Path gameDirectory() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            for (Field field : allFields(minecraftClass)) {
                if (field.getName().equals("gameDirectory") || File.class.isAssignableFrom(field.getType()) || Path.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(minecraft);
                    if (value instanceof File) {
                        return ((File) value).toPath();
                    }
                    if (value instanceof Path) {
                        return (Path) value;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Fall back to the process directory.
        }
        return Path.of(System.getProperty("user.dir", "."));
    }

    /**
     * Asks NeoForge's ModList for the "create" mod once and caches the answer, and any reflection
     * failure is cached as false; the result is printed once, on the first call.
     */
    static boolean isCreateInstalled() {
        if (createInstalled != null) {
            return createInstalled;
        }
        try {
            Class<?> modList = Class.forName("net.neoforged.fml.ModList");
            Object list = modList.getMethod("get").invoke(null);
            createInstalled = (Boolean) modList.getMethod("isLoaded", String.class).invoke(list, "create");
        } catch (Throwable ignored) {
            createInstalled = Boolean.FALSE;
        }
        System.out.println("[KRD v1.1] Create installed: " + createInstalled);
        return createInstalled;
    }

    /**
     * Trims, lowercases and adds the kubejs namespace when none is given: "  My_Recipe " becomes
     * "kubejs:my_recipe", and null becomes "".
     */
    private static String normalizeRecipeId(String value) {
        String id = value == null ? "" : value.trim().toLowerCase();
        if (!id.isEmpty() && !id.contains(":")) {
            id = "kubejs:" + id;
        }
        return id;
    }

    private static String stackId(Object screen, Object stack) throws Exception {
        // Calls a static one-argument stackId method on the screen class; String.valueOf turns a
        // null result into "null".
        return String.valueOf(method(screen.getClass(), "stackId", 1).invoke(null, stack));
    }

    /**
     * Null counts as empty; if the screen's isEmptyStack check cannot be called, the stack counts
     * as non-empty.
     */
    private static boolean isEmpty(Object screen, Object stack) {
        if (stack == null) {
            return true;
        }
        try {
            return (Boolean) method(screen.getClass(), "isEmptyStack", 1).invoke(null, stack);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the stack's public copy method and falls back to the same instance when it cannot be
     * called.
     */
    private static Object copyStack(Object stack) {
        if (stack == null) {
            return null;
        }
        try {
            return stack.getClass().getMethod("copy").invoke(stack);
        } catch (Throwable ignored) {
            return stack;
        }
    }

    /**
     * Hands the editor's stack to the screen's drag state with both source fields at -1;
     * customDragSource records the editor-side origin instead.
     */
    private static void setDragging(Object screen, Object stack) throws Exception {
        setField(screen, "draggingStack", copyStack(stack));
        setIntField(screen, "draggingSourceType", -1);
        setIntField(screen, "draggingSourceIndex", -1);
    }

    private static void finishDrag(Object screen) throws Exception {
        method(screen.getClass(), "endDrag", 0).invoke(screen);
    }

    /**
     * A 24x4 shaft at y + 4 with a 6x12 block at its right end serving as the head.
     */
    private static void drawArrow(Object screen, Object graphics, int x, int y) throws Exception {
        fill(screen, graphics, x, y + 4, x + 24, y + 8, 0xFF8796AA);
        fill(screen, graphics, x + 18, y, x + 24, y + 12, 0xFF8796AA);
    }

    /**
     * Scales at or above 0.99 draw directly; smaller ones push the pose, translate to x, y, scale,
     * draw at the origin and pop; any failure draws unscaled at x, y instead.
     */
    private static void renderScaledItem(Object screen, Object graphics, Object stack, int x, int y, float scale) throws Exception {
        if (scale >= 0.99f) {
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
     * Method.invoke only unboxes and widens, so a Double cannot fill a float or int parameter;
     * each value is converted to the parameter type the pose method declares.
     */
    private static void invokeNumbers(Method method, Object target, double a, double b, double c) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[3];
        double[] values = new double[] {a, b, c};
        for (int i = 0; i < 3; i++) {
            if (types[i] == float.class || types[i] == Float.class) {
                args[i] = (float) values[i];
            } else if (types[i] == int.class || types[i] == Integer.class) {
                args[i] = (int) values[i];
            } else {
                args[i] = values[i];
            }
        }
        method.invoke(target, args);
    }

    /**
     * A status message stays visible for 6000 ms.
     */
    private static void status(String value) {
        status = value;
        statusUntil = System.currentTimeMillis() + 6000L;
    }

    /**
     * With no selection this returns "", so copying or cutting then puts an empty string on the
     * clipboard.
     */
    private static String selectedText() {
        int start = Math.min(recipeIdCursor, recipeIdAnchor);
        int end = Math.max(recipeIdCursor, recipeIdAnchor);
        return recipeId.substring(start, end);
    }

    private static boolean hasSelection() {
        return recipeIdCursor != recipeIdAnchor;
    }

    /**
     * Example: "abcdef" with anchor 1 and cursor 4, replaced by "X", gives "aXef" with the cursor
     * and anchor at 2.
     */
    private static void replaceSelection(String replacement) {
        int start = Math.min(recipeIdCursor, recipeIdAnchor);
        int end = Math.max(recipeIdCursor, recipeIdAnchor);
        recipeId = recipeId.substring(0, start) + replacement + recipeId.substring(end);
        recipeIdCursor = start + replacement.length();
        recipeIdAnchor = recipeIdCursor;
    }

    private static boolean isAllowedIdChar(char chr) {
        // Character.isLetterOrDigit also accepts uppercase and non-ASCII letters and digits;
        // uppercase is lowercased at export.
        return Character.isLetterOrDigit(chr) || chr == '_' || chr == ':' || chr == '/' || chr == '.' || chr == '-';
    }

    /**
     * Stops after 128 kept characters; null gives "".
     */
    private static String filterId(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length() && result.length() < 128; i++) {
            if (isAllowedIdChar(value.charAt(i))) {
                result.append(value.charAt(i));
            }
        }
        return result.toString();
    }

    private static String getClipboard() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            // The keyboard handler field is found by its name or by a type name containing
            // KeyboardHandler; any failure returns "".
            Object keyboardHandler = findFieldByNameOrType(minecraftClass, "keyboardHandler", "KeyboardHandler").get(minecraft);
            return String.valueOf(method(keyboardHandler.getClass(), "getClipboard", 0).invoke(keyboardHandler));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void setClipboard(String value) {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            Object keyboardHandler = findFieldByNameOrType(minecraftClass, "keyboardHandler", "KeyboardHandler").get(minecraft);
            method(keyboardHandler.getClass(), "setClipboard", 1).invoke(keyboardHandler, value);
        } catch (Throwable ignored) {
            // Clipboard access is optional.
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped so the backslashes added for quotes are
     * not doubled again: it's becomes it\'s.
     */
    private static String escapeJs(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges outside.
     */
    private static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    private static Object getField(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static int intField(Object target, String name) throws Exception {
        return field(target.getClass(), name).getInt(target);
    }

    private static void setIntField(Object target, String name, int value) throws Exception {
        field(target.getClass(), name).setInt(target, value);
    }

    /**
     * Walks up the superclass chain and returns the first declared field with the name, made
     * accessible; NoSuchFieldException is thrown only when no class in the chain declares it.
     */
    private static Field field(Class<?> type, String name) throws Exception {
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
     * Collects declared fields from the class and all its superclasses, subclass fields first.
     */
    private static Field[] allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Class<?> current = type;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                fields.add(field);
            }
            current = current.getSuperclass();
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * Returns the first field, in allFields order, whose name matches or whose type's simple name
     * contains typeName.
     */
    private static Field findFieldByNameOrType(Class<?> type, String name, String typeName) throws Exception {
        for (Field field : allFields(type)) {
            if (field.getName().equals(name) || field.getType().getSimpleName().contains(typeName)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches only on name and parameter count, searching the subclass first; among same-count
     * overloads in one class the choice follows getDeclaredMethods, which has no fixed order.
     */
    private static Method method(Class<?> type, String name, int paramCount) throws Exception {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == paramCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + paramCount);
    }

    private static void fill(Object screen, Object graphics, int left, int top, int right, int bottom, int color) throws Exception {
        // fill, outline, field, previewButton, previewSlot and renderItem are invoked with a null
        // target, so the screen class must declare them static; text and textWidth are called on
        // the screen instance.
        method(screen.getClass(), "fill", 6).invoke(null, graphics, left, top, right, bottom, color);
    }

    private static void outline(Object screen, Object graphics, int x, int y, int width, int height, int color) throws Exception {
        method(screen.getClass(), "outline", 6).invoke(null, graphics, x, y, width, height, color);
    }

    private static void text(Object screen, Object graphics, String value, int x, int y, int color) throws Exception {
        method(screen.getClass(), "text", 5).invoke(screen, graphics, value, x, y, color);
    }

    private static int textWidth(Object screen, String value) throws Exception {
        return ((Number) method(screen.getClass(), "textWidth", 1).invoke(screen, value)).intValue();
    }

    private static void field(Object screen, Object graphics, int x, int y, int width, int height) throws Exception {
        method(screen.getClass(), "field", 5).invoke(null, graphics, x, y, width, height);
    }

    private static void previewButton(Object screen, Object graphics, int x, int y, int width, int height, boolean active) throws Exception {
        method(screen.getClass(), "previewButton", 6).invoke(null, graphics, x, y, width, height, active);
    }

    private static void previewSlot(Object screen, Object graphics, int x, int y, int size) throws Exception {
        method(screen.getClass(), "previewSlot", 4).invoke(null, graphics, x, y, size);
    }

    private static void renderItem(Object screen, Object graphics, Object stack, int x, int y) throws Exception {
        method(screen.getClass(), "renderItem", 4).invoke(null, graphics, stack, x, y);
    }

    /**
     * Writes the message and the full stack trace to standard error.
     */
    private static void log(String message, Throwable error) {
        System.err.println("[KRD v1.1] " + message + ": " + error);
        error.printStackTrace(System.err);
    }

    /**
     * Pixel positions derived by geometry() and shared by drawing and hit testing so the two
     * agree.
     */
    private static final class Geometry {
        int centerX;
        int centerY;
        int centerW;
        int idX;
        int idY;
        int idW;
        int gridX;
        int gridY;
        int slot;
        int gap;
        int outputX;
        int outputY;
    }
}
