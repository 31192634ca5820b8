/*
 * Links a recipe editor screen to two features through reflection: writing a fuel burn time entry
 * into a KubeJS startup script, and an undo/redo history of the editor's state. Every public
 * method takes the screen and reaches its fields, and the static state of RecipeEditorLogic and
 * EditorOverlay, by name, so a renamed member shows up only as a logged exception at run time.
 * Undo/redo works through paired hooks: a before call snapshots the whole editor state into a
 * History kept per screen, and the matching after call snapshots again and pushes the earlier
 * state onto the undo stack only if something changed. Undo and redo swap the current snapshot
 * with one taken from the opposite stack and write it back into the screen and the static arrays.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * KubeJS Recipe Designer — Export fuel + Undo/Redo patch.
 *
 * Adds:
 * - Right aligned Undo/Redo buttons in the footer.
 * - Ctrl+Z, Ctrl+Y and Ctrl+Shift+Z keyboard shortcuts.
 * - Fuel export that writes a KubeJS startup script.
 */
public final class FuelExportAndUndoRedo {
    /**
     * Each of the undo and redo stacks holds at most this many snapshots; trim drops the oldest
     * ones beyond it.
     */
    private static final int HISTORY_LIMIT = 100;
    /**
     * GLFW key codes and modifier bit masks, compared with the keyCode and modifiers values passed
     * to handleUndoRedoKey.
     */
    private static final int GLFW_KEY_Y = 89;
    private static final int GLFW_KEY_Z = 90;
    private static final int GLFW_MOD_SHIFT = 0x0001;
    private static final int GLFW_MOD_CONTROL = 0x0002;

    /**
     * Holds one History per screen object; weak keys let a history be collected along with its
     * screen, and each lookup or insert happens while synchronized on this map.
     */
    private static final Map<Object, History> HISTORIES = new WeakHashMap<Object, History>();

    private FuelExportAndUndoRedo() { }

    // ---------------- Export fuel ----------------

    public static int[] fuelApplyBox(Object screen) {
        return new int[] {0, 0, 0, 0};
    }

    /**
     * Checks four things in order (the fuel item in the first input slot, the burn time, the item
     * ID and the recipe ID) and stops with a status message at the first that fails; only then is
     * the script file read, merged and rewritten.
     */
    public static void exportFuel(Object screen) {
        // ExportRouting.exportCurrent gets the first chance; when it reports handling, the fuel
        // export is skipped.
        if (ExportRouting.exportCurrent(screen)) {
            return;
        }
        try {
            Object stack = fuelStack(screen);
            if (stack == null) {
                showStatus("Choose a fuel item first", false, 2200L);
                return;
            }
            // String.valueOf turns a null field into the text "null", which is then parsed like
            // any other typed text.
            String fuelText = String.valueOf(staticField(overlayClass(), "fuelItemsText"));
            int burnTicks = burnTicks(fuelText);
            // Zero also covers a failed parse, because burnTicks returns 0 whenever the reflective
            // call throws.
            if (burnTicks <= 0) {
                showStatus("Enter a number greater than 0", false, 2200L);
                return;
            }
            String itemId = stackId(stack);
            if (itemId == null || itemId.isBlank()) {
                showStatus("Could not read the fuel item ID", false, 2600L);
                return;
            }

            String recipeId = currentRecipeId();
            // The file name comes from the recipe ID of the current mode, for example
            // "kubejs:Ores/Iron Fuel" gives the key "ores.iron_fuel" and the file
            // "Krd.ores.iron_fuel.js".
            String key = fileKey(recipeId);
            if (key.isBlank()) {
                showStatus("Enter a Recipe ID first", false, 2400L);
                return;
            }
            String fileName = "Krd." + key + ".js";
            // Scripts go under the process working directory; createDirectories lets the first
            // export succeed when the kubejs folders do not exist yet.
            Path root = Path.of(System.getProperty("user.dir", "."));
            Path file = root.resolve("kubejs").resolve("startup_scripts").resolve(fileName);
            Files.createDirectories(file.getParent());

            // A missing file counts as empty, so updateFuelEntry writes the header before the
            // first block.
            String current = Files.exists(file)
                    ? Files.readString(file, StandardCharsets.UTF_8)
                    : "";
            String updated = updateFuelEntry(current, itemId, burnTicks);
            // TRUNCATE_EXISTING matters when the merged text is shorter than the old file, for
            // example when a block's burn time loses a digit; otherwise old bytes would remain at
            // the end.
            Files.writeString(file, updated, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            showStatus("Exported to " + fileName, true, 2200L);
            System.out.println("[KRD v1.1] Fuel script: " + file.toAbsolutePath());
        } catch (Throwable throwable) {
            showStatus("Export failed - check latest.log", false, 3000L);
            log("Fuel export failed", throwable);
        }
    }

    /**
     * Replaces the block between this item's begin and end markers if both are found; otherwise
     * appends a new block. Each item ID therefore has at most one block, and blocks for other
     * items keep their place.
     */
    private static String updateFuelEntry(String existing, String itemId, int burnTicks) {
        String begin = "// KRD-FUEL-BEGIN " + itemId;
        String end = "// KRD-FUEL-END " + itemId;
        String block = fuelBlock(itemId, burnTicks);
        String source = existing == null ? "" : existing;

        int start = markerIndex(source, begin, 0);
        if (start >= 0) {
            // The end marker is searched only after the begin marker, so a matching end line that
            // sits earlier in the file is never paired with it.
            int finish = markerIndex(source, end, start + begin.length());
            if (finish >= 0) {
                int removeEnd = finish + end.length();
                // Line breaks after the end marker are removed along with the block, because the
                // new block brings its own trailing newline; "...END id\n\nY" becomes the new
                // block directly followed by "Y".
                while (removeEnd < source.length()
                        && (source.charAt(removeEnd) == '\r' || source.charAt(removeEnd) == '\n')) {
                    removeEnd++;
                }
                return source.substring(0, start) + block + source.substring(removeEnd);
            }
        }

        // A file that is empty or holds only whitespace is replaced by a two line header, a blank
        // line and the block.
        if (source.isBlank()) {
            return "// Generated by KubeJS Recipe Designer Test 24\n"
                    + "// Entries with the same item ID are updated instead of duplicated.\n\n"
                    + block;
        }
        // Keeps exactly one blank line between the old text and the new block: text ending in "\n"
        // gets one more, any other text gets two.
        return source + (source.endsWith("\n") ? "\n" : "\n\n") + block;
    }

    /**
     * A marker counts only where it ends its line, so "minecraft:coal" does not match the markers
     * of "minecraft:coal_block".
     */
    private static int markerIndex(String source, String marker, int from) {
        // Pattern.quote makes characters such as ':' and '.' literal, and MULTILINE lets "$" match
        // just before a line break as well as at the end of the text; find(from) starts the search
        // at that index.
        Matcher matcher = Pattern.compile(Pattern.quote(marker) + "$", Pattern.MULTILINE).matcher(source);
        return matcher.find(from) ? matcher.start() : -1;
    }

    private static String fuelBlock(String itemId, int burnTicks) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; "ab'c" becomes "ab\'c" inside the single quoted JavaScript
        // string.
        String escaped = itemId.replace("\\", "\\\\").replace("'", "\\'");
        // The markers keep the unescaped ID so they match what updateFuelEntry searches for.
        return "// KRD-FUEL-BEGIN " + itemId + "\n"
                + "ItemEvents.modification(event => {\n"
                + "  event.modify('" + escaped + "', item => {\n"
                + "    item.burnTime = " + burnTicks + "\n"
                + "  })\n"
                + "})\n"
                + "// KRD-FUEL-END " + itemId + "\n";
    }

    /**
     * Turns a recipe ID into a file name fragment: lowercase, only a-z, 0-9, '.', '_' and '-',
     * with no repeated or edge dots; returns "" when nothing usable is left.
     */
    private static String fileKey(String recipeId) {
        if (recipeId == null) {
            return "";
        }
        String key = recipeId.trim().toLowerCase();
        if (key.isEmpty() || key.equals("kubejs:")) {
            return "";
        }
        // Only the kubejs namespace is dropped; any other namespace stays as a dotted prefix, so
        // "minecraft:coal" gives "minecraft.coal".
        if (key.startsWith("kubejs:")) {
            key = key.substring("kubejs:".length());
        } else {
            key = key.replace(':', '.');
        }
        key = key.replace('/', '.').replace('\\', '.').replaceAll("[^a-z0-9._-]", "_");
        // Runs of dots collapse into one: "a::b" first becomes "a..b" and then "a.b".
        key = key.replaceAll("\\.{2,}", ".");
        while (key.startsWith(".")) {
            key = key.substring(1);
        }
        while (key.endsWith(".")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    // ---------------- Fuel Recipe ID field ----------------

    public static void drawFuelRecipeId(Object screen, Object graphics) {
        if (screen == null || graphics == null) {
            return;
        }
        try {
            // Mode 3 is the fuel mode.
            if (intStaticField(logicClass(), "currentMode") != 3) {
                return;
            }
            // The editor is drawn by the overlay's static two argument method, found by name and
            // parameter count.
            findMethod(overlayClass(), "drawRecipeIdEditor", 2).invoke(null, screen, graphics);
        } catch (Throwable throwable) {
            log("Could not draw the Fuel Recipe ID field", throwable);
        }
    }

    public static boolean handleFuelRecipeIdClick(Object screen, double mouseX, double mouseY, int button) {
        // Only the left button (0) can focus the field.
        if (screen == null || button != 0) {
            return false;
        }
        try {
            Class<?> logic = logicClass();
            Class<?> overlay = overlayClass();
            if (intStaticField(logic, "currentMode") != 3) {
                return false;
            }
            // The box is {x, y, width, height}; the mouse position is truncated to int before the
            // hit test.
            int[] box = (int[]) findMethod(overlay, "recipeIdBox", 1).invoke(null, screen);
            if (!contains((int) mouseX, (int) mouseY, box)) {
                return false;
            }
            // Focusing places the cursor at the end of the current ID, sets the anchor to -1, then
            // removes focus from the amount, fuel and search fields and clears the status line.
            setStaticBoolean(overlay, "recipeFocused", true);
            setStaticInt(overlay, "recipeCursor", currentRecipeId().length());
            setStaticInt(overlay, "recipeAnchor", -1);
            findMethod(overlay, "syncRecipeFocus", 0).invoke(null);
            setStaticBoolean(overlay, "amountFocused", false);
            setStaticBoolean(overlay, "fuelFocused", false);
            setBooleanField(screen, "searchFocused", false);
            findMethod(overlay, "clearStatus", 0).invoke(null);
            return true;
        } catch (Throwable throwable) {
            log("Fuel Recipe ID click failed", throwable);
            return false;
        }
    }

    /**
     * Once the field is focused in fuel mode, this returns true even if the delegated handling
     * throws, so the key is consumed and not passed on.
     */
    public static boolean handleFuelRecipeKey(Object screen, int keyCode, int scanCode, int modifiers) {
        try {
            Class<?> logic = logicClass();
            Class<?> overlay = overlayClass();
            if (intStaticField(logic, "currentMode") != 3) {
                return false;
            }
            // The Boolean is unboxed, so a null field throws and ends in the catch, which returns
            // true.
            if (!(Boolean) staticField(overlay, "recipeFocused")) {
                return false;
            }
            findMethod(overlay, "handleRecipeKey", 2).invoke(null, keyCode, modifiers);
            return true;
        } catch (Throwable throwable) {
            log("Fuel Recipe ID key handling failed", throwable);
            return true;
        }
    }

    public static boolean handleFuelRecipeChar(Object screen, char chr, int modifiers) {
        try {
            Class<?> logic = logicClass();
            Class<?> overlay = overlayClass();
            if (intStaticField(logic, "currentMode") != 3) {
                return false;
            }
            if (!(Boolean) staticField(overlay, "recipeFocused")) {
                return false;
            }
            // A character the overlay rejects is still consumed, because the method returns true
            // whenever the field is focused.
            if ((Boolean) findMethod(overlay, "isAllowedRecipeCharacter", 1).invoke(null, chr)) {
                findMethod(overlay, "replaceRecipeSelection", 1).invoke(null, Character.toString(chr));
            }
            return true;
        } catch (Throwable throwable) {
            log("Fuel Recipe ID character handling failed", throwable);
            return true;
        }
    }

    // ---------------- Undo / Redo ----------------

    public static boolean handleUndoRedoClick(Object screen, double mouseX, double mouseY, int button) {
        // ExportRouting handles reload clicks before undo/redo gets to look at the click.
        if (ExportRouting.handleReloadClick(screen, mouseX, mouseY, button)) {
            return true;
        }
        if (screen == null || button != 0) {
            return false;
        }
        try {
            // The history is created before the hit test so that the first click on a screen
            // already has a baseline snapshot.
            ensureHistory(screen);
            int[] undo = undoBox(screen);
            int[] redo = redoBox(screen);
            int x = (int) mouseX;
            int y = (int) mouseY;
            if (contains(x, y, undo)) {
                undo(screen);
                return true;
            }
            if (contains(x, y, redo)) {
                redo(screen);
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            log("Undo/Redo click failed", throwable);
            return false;
        }
    }

    public static boolean handleUndoRedoKey(Object screen, int keyCode, int scanCode, int modifiers) {
        if (ExportRouting.handleReloadKey(screen, keyCode, scanCode, modifiers)) {
            return true;
        }
        // Control is required; Shift only chooses between undo and redo for Z. With modifiers
        // 0x0003 (Control and Shift) and Z, redo runs; Y always means redo.
        if (screen == null || (modifiers & GLFW_MOD_CONTROL) == 0) {
            return false;
        }
        if (keyCode == GLFW_KEY_Z) {
            if ((modifiers & GLFW_MOD_SHIFT) != 0) {
                redo(screen);
            } else {
                undo(screen);
            }
            // Returns true even when the stack is empty, so the shortcut is consumed either way.
            return true;
        }
        if (keyCode == GLFW_KEY_Y) {
            redo(screen);
            return true;
        }
        return false;
    }

    /**
     * The reload control is drawn in every case: also when screen or graphics is null, and after a
     * failure while drawing these buttons.
     */
    public static void drawUndoRedo(Object screen, Object graphics) {
        if (screen == null || graphics == null) {
            ExportRouting.drawReload(screen, graphics);
            return;
        }
        try {
            History history = ensureHistory(screen);
            int[] undo = undoBox(screen);
            int[] redo = redoBox(screen);
            // The last recorded mouse position is used for hover, since this draw call gets no
            // mouse coordinates.
            int mouseX = intField(screen, "lastMouseX");
            int mouseY = intField(screen, "lastMouseY");
            drawButton(screen, graphics, undo, "Undo", !history.undo.isEmpty(), contains(mouseX, mouseY, undo));
            drawButton(screen, graphics, redo, "Redo", !history.redo.isEmpty(), contains(mouseX, mouseY, redo));
        } catch (Throwable throwable) {
            log("Could not draw Undo/Redo buttons", throwable);
        }
        ExportRouting.drawReload(screen, graphics);
    }

    /**
     * Starts a click action: the state before the screen handles the click is kept until
     * afterMouseClicked.
     */
    public static void beforeMouseClicked(Object screen) {
        try {
            History history = ensureHistory(screen);
            history.pendingMouse = snapshot(screen);
        } catch (Throwable throwable) {
            log("Could not start mouse history action", throwable);
        }
    }

    public static void afterMouseClicked(Object screen) {
        try {
            History history = ensureHistory(screen);
            State after = snapshot(screen);
            // If the click began a drag, the before state is passed to pendingDrag and committed
            // only when the mouse is released.
            if (field(screen, "draggingStack") != null) {
                history.pendingDrag = history.pendingMouse;
            } else {
                // A null pendingMouse, for example when beforeMouseClicked failed, commits nothing
                // and only updates last.
                commit(history, history.pendingMouse, after);
                history.pendingDrag = null;
            }
            history.pendingMouse = null;
        } catch (Throwable throwable) {
            log("Could not finish mouse history action", throwable);
        }
    }

    /**
     * Keeps a before state that a click already passed on; a release with no pending drag takes
     * its own snapshot here instead.
     */
    public static void beforeMouseReleased(Object screen) {
        try {
            History history = ensureHistory(screen);
            if (history.pendingDrag == null) {
                history.pendingDrag = snapshot(screen);
            }
        } catch (Throwable throwable) {
            log("Could not start drag history action", throwable);
        }
    }

    public static void afterMouseReleased(Object screen) {
        try {
            History history = ensureHistory(screen);
            State after = snapshot(screen);
            commit(history, history.pendingDrag, after);
            history.pendingDrag = null;
        } catch (Throwable throwable) {
            log("Could not finish drag history action", throwable);
        }
    }

    public static void beforeKeyPressed(Object screen) {
        beginSimple(screen);
    }

    public static void afterKeyPressed(Object screen) {
        endSimple(screen);
    }

    public static void beforeCharTyped(Object screen) {
        beginSimple(screen);
    }

    public static void afterCharTyped(Object screen) {
        endSimple(screen);
    }

    /**
     * Key presses and typed characters share one pending slot; each after call compares against
     * the snapshot from the most recent before call.
     */
    private static void beginSimple(Object screen) {
        try {
            History history = ensureHistory(screen);
            history.pendingSimple = snapshot(screen);
        } catch (Throwable throwable) {
            log("Could not start keyboard history action", throwable);
        }
    }

    private static void endSimple(Object screen) {
        try {
            History history = ensureHistory(screen);
            State after = snapshot(screen);
            commit(history, history.pendingSimple, after);
            history.pendingSimple = null;
        } catch (Throwable throwable) {
            log("Could not finish keyboard history action", throwable);
        }
    }

    private static void undo(Object screen) {
        try {
            History history = ensureHistory(screen);
            if (history.undo.isEmpty()) {
                return;
            }
            // The current state is pushed onto the redo stack so that a redo can return to it.
            State current = snapshot(screen);
            State target = history.undo.removeLast();
            history.redo.addLast(current);
            trim(history.redo);
            restore(screen, target);
            // Clearing the pending snapshots means an after hook that runs once the undo is done
            // finds a null before state and records nothing, so the undo is not stored as a new
            // edit.
            history.last = target;
            history.pendingMouse = null;
            history.pendingDrag = null;
            history.pendingSimple = null;
        } catch (Throwable throwable) {
            log("Undo failed", throwable);
        }
    }

    private static void redo(Object screen) {
        try {
            History history = ensureHistory(screen);
            if (history.redo.isEmpty()) {
                return;
            }
            // Mirrors undo: the current state goes onto the undo stack and the newest redo state
            // is restored.
            State current = snapshot(screen);
            State target = history.redo.removeLast();
            history.undo.addLast(current);
            trim(history.undo);
            restore(screen, target);
            history.last = target;
            history.pendingMouse = null;
            history.pendingDrag = null;
            history.pendingSimple = null;
        } catch (Throwable throwable) {
            log("Redo failed", throwable);
        }
    }

    /**
     * A new history starts with a baseline snapshot; if snapshot throws, nothing is stored and the
     * next call tries again.
     */
    private static History ensureHistory(Object screen) throws Exception {
        synchronized (HISTORIES) {
            History history = HISTORIES.get(screen);
            if (history == null) {
                history = new History();
                history.last = snapshot(screen);
                HISTORIES.put(screen, history);
            }
            return history;
        }
    }

    /**
     * Adds an undo entry only when both states exist and differ; in the no-op case last still
     * follows the after state if there is one.
     */
    private static void commit(History history, State before, State after) {
        if (before == null || after == null || before.sameAs(after)) {
            if (after != null) {
                history.last = after;
            }
            return;
        }
        history.undo.addLast(before);
        trim(history.undo);
        // Any new edit clears the redo stack, so redo can only replay states that were undone.
        history.redo.clear();
        history.last = after;
    }

    /**
     * States are added at the end, so removeFirst drops the oldest; with the limit of 100, pushing
     * a 101st entry removes the first.
     */
    private static void trim(Deque<State> deque) {
        while (deque.size() > HISTORY_LIMIT) {
            deque.removeFirst();
        }
    }

    /**
     * Captures the whole editor state; arrays are copied but their elements, such as stacks, are
     * shared references, and null input or output arrays are captured as empty arrays.
     */
    private static State snapshot(Object screen) throws Exception {
        Class<?> logic = logicClass();
        Class<?> overlay = overlayClass();
        return new State(
                cloneObjectArray((Object[]) field(screen, "recipeInputs")),
                field(screen, "recipeOutput"),
                deepClone((Object[][]) staticField(logic, "SAVED_INPUTS")),
                cloneObjectArray((Object[]) staticField(logic, "SAVED_OUTPUTS")),
                ((String[]) staticField(logic, "SAVED_RECIPE_IDS")).clone(),
                ((int[]) staticField(overlay, "AMOUNTS")).clone(),
                String.valueOf(staticField(overlay, "fuelItemsText")),
                intStaticField(logic, "currentMode"),
                stringField(screen, "searchText"),
                intField(screen, "page"),
                intField(screen, "selectedFilteredIndex")
        );
    }

    /**
     * Writes a snapshot back into the live arrays rather than replacing them, then clears any drag
     * and all text field focus.
     */
    private static void restore(Object screen, State state) throws Exception {
        Class<?> logic = logicClass();
        Class<?> overlay = overlayClass();

        // copyInto first resets each live array, so slots beyond the snapshot's length end up
        // null, "" or 1 rather than keeping newer values.
        copyInto((Object[]) field(screen, "recipeInputs"), state.recipeInputs);
        setField(screen, "recipeOutput", state.recipeOutput);
        copyInto2D((Object[][]) staticField(logic, "SAVED_INPUTS"), state.savedInputs);
        copyInto((Object[]) staticField(logic, "SAVED_OUTPUTS"), state.savedOutputs);
        copyInto((String[]) staticField(logic, "SAVED_RECIPE_IDS"), state.recipeIds);
        copyInto((int[]) staticField(overlay, "AMOUNTS"), state.amounts);
        setStaticField(overlay, "fuelItemsText", state.fuelText);
        setStaticInt(logic, "currentMode", state.mode);
        setField(screen, "searchText", state.searchText);
        // Filtering is rerun for the restored search text and any failure is ignored; page and
        // selection are set afterwards, so the restored values are the ones that remain.
        try {
            findMethod(screen.getClass(), "applyFilter", 1).invoke(screen, true);
        } catch (Throwable ignored) {
        }
        setIntField(screen, "page", state.page);
        setIntField(screen, "selectedFilteredIndex", state.selectedIndex);
        setField(screen, "draggingStack", null);
        setIntField(screen, "draggingSourceType", -1);
        setIntField(screen, "draggingSourceIndex", -1);
        setBooleanField(screen, "searchFocused", false);
        setStaticBoolean(overlay, "amountFocused", false);
        setStaticBoolean(overlay, "fuelFocused", false);
        setStaticBoolean(overlay, "recipeFocused", false);
        setStaticBoolean(logic, "recipeIdFocused", false);
    }

    /**
     * For outerX 10 and outerW 400, right is 306: Undo spans x 198 to 247 and Redo 252 to 301,
     * each 20 high, with the top 27 above the bottom of the outer frame.
     */
    private static int[] undoBox(Object screen) throws Exception {
        int footerX = intField(screen, "outerX");
        int footerW = intField(screen, "outerW");
        int y = intField(screen, "outerY") + intField(screen, "outerH") - 27;
        int right = footerX + footerW - 104;
        return new int[] {right - 108, y, 50, 20};
    }

    private static int[] redoBox(Object screen) throws Exception {
        int footerX = intField(screen, "outerX");
        int footerW = intField(screen, "outerW");
        int y = intField(screen, "outerY") + intField(screen, "outerH") - 27;
        int right = footerX + footerW - 104;
        return new int[] {right - 54, y, 50, 20};
    }

    /**
     * The hover look is passed only for enabled buttons, so an empty stack is never shown as
     * hovered.
     */
    private static void drawButton(Object screen, Object graphics, int[] box, String label,
                                   boolean enabled, boolean hovered) throws Exception {
        findMethod(overlayClass(), "drawButton", 9).invoke(null, screen, graphics,
                box[0], box[1], box[2], box[3], label, enabled, enabled && hovered);
    }

    // ---------------- Shared helpers ----------------

    private static Object fuelStack(Object screen) throws Exception {
        // The fuel item is the first recipe input slot; a missing or empty input array gives null.
        Object value = field(screen, "recipeInputs");
        if (value instanceof Object[] stacks && stacks.length > 0) {
            return stacks[0];
        }
        return null;
    }

    private static String stackId(Object stack) throws Exception {
        // A null ID becomes "", which exportFuel reports as an unreadable item ID.
        Object result = findMethod(overlayClass(), "stackId", 1).invoke(null, stack);
        return result == null ? "" : String.valueOf(result);
    }

    /**
     * Recipe IDs are stored per mode, indexed by currentMode; an out-of-range mode or a null entry
     * gives "".
     */
    private static String currentRecipeId() throws Exception {
        Class<?> logic = logicClass();
        int mode = intStaticField(logic, "currentMode");
        String[] ids = (String[]) staticField(logic, "SAVED_RECIPE_IDS");
        if (mode < 0 || mode >= ids.length) {
            return "";
        }
        return ids[mode] == null ? "" : ids[mode];
    }

    private static int burnTicks(String text) {
        try {
            // The burn time the fuel field shows: "1.5" gives 300 and "5" gives 1000; text that
            // shows as invalid gives 0.
            return Math.max(0, (Integer) findMethod(overlayClass(), "burnTicks", 1).invoke(null, text));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * A failure here is only logged, so the caller's early return still happens.
     */
    private static void showStatus(String message, boolean success, long durationMs) {
        try {
            findMethod(overlayClass(), "showStatus", 3).invoke(null, message, success, durationMs);
        } catch (Throwable throwable) {
            log("Could not show status", throwable);
        }
    }

    /**
     * Both classes are looked up by name on each call.
     */
    private static Class<?> logicClass() throws ClassNotFoundException {
        return Class.forName("dev.taldefen.client.RecipeEditorLogic");
    }

    private static Class<?> overlayClass() throws ClassNotFoundException {
        return Class.forName("dev.taldefen.client.EditorOverlay");
    }

    /**
     * Returns the first declared method with this name and parameter count, searching up through
     * the superclasses; parameter types are not compared, so overloads with the same count are not
     * told apart.
     */
    private static Method findMethod(Class<?> type, String name, int arguments) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arguments) {
                    method.setAccessible(true);
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + arguments);
    }

    /**
     * Searches the class and then each superclass, so fields that a screen inherits are found as
     * well.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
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
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static Object field(Object target, String name) throws Exception {
        return findField(target.getClass(), name).get(target);
    }

    private static String stringField(Object target, String name) throws Exception {
        Object value = field(target, name);
        return value == null ? "" : String.valueOf(value);
    }

    private static int intField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        findField(target.getClass(), name).set(target, value);
    }

    private static void setIntField(Object target, String name, int value) throws Exception {
        findField(target.getClass(), name).setInt(target, value);
    }

    private static void setBooleanField(Object target, String name, boolean value) throws Exception {
        findField(target.getClass(), name).setBoolean(target, value);
    }

    /**
     * Rejects instance fields, since get(null) only works for static ones.
     */
    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = findField(type, name);
        if (!Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException(name + " is not static");
        }
        return field.get(null);
    }

    private static int intStaticField(Class<?> type, String name) throws Exception {
        return findField(type, name).getInt(null);
    }

    private static void setStaticField(Class<?> type, String name, Object value) throws Exception {
        findField(type, name).set(null, value);
    }

    private static void setStaticInt(Class<?> type, String name, int value) throws Exception {
        findField(type, name).setInt(null, value);
    }

    private static void setStaticBoolean(Class<?> type, String name, boolean value) throws Exception {
        findField(type, name).setBoolean(null, value);
    }

    /**
     * The box is half open: for {198, y, 50, 20}, x 247 is inside and x 248 is outside; a null box
     * or one with fewer than four values never contains a point.
     */
    private static boolean contains(int x, int y, int[] box) {
        return box != null
                && box.length >= 4
                && x >= box[0]
                && y >= box[1]
                && x < box[0] + box[2]
                && y < box[1] + box[3];
    }

    private static Object[] cloneObjectArray(Object[] array) {
        return array == null ? new Object[0] : array.clone();
    }

    /**
     * Copies one level: the outer array and each row are new, but the objects in the rows are
     * shared.
     */
    private static Object[][] deepClone(Object[][] array) {
        if (array == null) {
            return new Object[0][];
        }
        Object[][] copy = new Object[array.length][];
        for (int index = 0; index < array.length; index++) {
            copy[index] = array[index] == null ? null : array[index].clone();
        }
        return copy;
    }

    /**
     * The target keeps its length; the source is copied only as far as both reach, after the reset
     * to null.
     */
    private static void copyInto(Object[] target, Object[] source) {
        Arrays.fill(target, null);
        System.arraycopy(source, 0, target, 0, Math.min(target.length, source.length));
    }

    private static void copyInto(String[] target, String[] source) {
        Arrays.fill(target, "");
        System.arraycopy(source, 0, target, 0, Math.min(target.length, source.length));
    }

    private static void copyInto(int[] target, int[] source) {
        // Amount slots without a snapshot value are reset to 1.
        Arrays.fill(target, 1);
        System.arraycopy(source, 0, target, 0, Math.min(target.length, source.length));
    }

    /**
     * Rows that are null in the live array are skipped; rows that are missing in the snapshot are
     * left cleared.
     */
    private static void copyInto2D(Object[][] target, Object[][] source) {
        for (int index = 0; index < target.length; index++) {
            if (target[index] == null) {
                continue;
            }
            Arrays.fill(target[index], null);
            if (index < source.length && source[index] != null) {
                System.arraycopy(source[index], 0, target[index], 0, Math.min(target[index].length, source[index].length));
            }
        }
    }

    /**
     * Failures are written to standard error with a fixed prefix, followed by the stack trace when
     * there is one.
     */
    private static void log(String message, Throwable throwable) {
        System.err.println("[KubeJS Recipe Designer] " + message);
        if (throwable != null) {
            throwable.printStackTrace(System.err);
        }
    }

    /**
     * Per screen history: both stacks keep the newest state at the end, last is the latest known
     * state, and the pending fields hold before states that have not been committed yet.
     */
    private static final class History {
        final Deque<State> undo = new ArrayDeque<State>();
        final Deque<State> redo = new ArrayDeque<State>();
        State last;
        /**
         * One pending slot each for clicks, drags and keyboard input, so these actions can overlap
         * without overwriting one another's before state.
         */
        State pendingMouse;
        State pendingDrag;
        State pendingSimple;
    }

    /**
     * An immutable snapshot of everything undo/redo restores; the arrays belong to the snapshot,
     * but the objects in them are shared with the editor.
     */
    private static final class State {
        final Object[] recipeInputs;
        final Object recipeOutput;
        final Object[][] savedInputs;
        final Object[] savedOutputs;
        final String[] recipeIds;
        final int[] amounts;
        final String fuelText;
        final int mode;
        final String searchText;
        final int page;
        final int selectedIndex;

        State(Object[] recipeInputs, Object recipeOutput, Object[][] savedInputs, Object[] savedOutputs,
              String[] recipeIds, int[] amounts, String fuelText, int mode, String searchText,
              int page, int selectedIndex) {
            this.recipeInputs = recipeInputs;
            this.recipeOutput = recipeOutput;
            this.savedInputs = savedInputs;
            this.savedOutputs = savedOutputs;
            this.recipeIds = recipeIds;
            this.amounts = amounts;
            this.fuelText = fuelText;
            this.mode = mode;
            this.searchText = searchText;
            this.page = page;
            this.selectedIndex = selectedIndex;
        }

        /**
         * Compares elements with equals, nested arrays with deepEquals, and the other fields by
         * value; a null other state counts as different.
         */
        boolean sameAs(State other) {
            if (other == null
                    || !Arrays.equals(recipeInputs, other.recipeInputs)
                    || !Objects.equals(recipeOutput, other.recipeOutput)
                    || !Arrays.deepEquals(savedInputs, other.savedInputs)
                    || !Arrays.equals(savedOutputs, other.savedOutputs)
                    || !Arrays.equals(recipeIds, other.recipeIds)
                    || !Arrays.equals(amounts, other.amounts)
                    || !Objects.equals(fuelText, other.fuelText)
                    || mode != other.mode
                    || !Objects.equals(searchText, other.searchText)
                    || page != other.page
                    || selectedIndex != other.selectedIndex) {
                return false;
            }
            return true;
        }
    }
}
