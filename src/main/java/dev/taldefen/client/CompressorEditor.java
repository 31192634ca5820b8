/*
 * Adds a compressor recipe mode to a recipe editor screen and reaches that editor's private static
 * state and helpers in CustomRecipeEditor and RecipeEditorLogic only through reflection. The
 * screen calls the type hooks to build and switch its mode list, calls the draw hook to paint the
 * panel, and calls the before-input hooks, which return -1 to let the screen handle an event and 0
 * or 1 otherwise. The input and output stacks, the input count and the recipe id live in
 * CustomRecipeEditor's statics. The time-cost text, its focus and the remove-original flag live in
 * this class, and export turns all of it into a script under kubejs/server_scripts.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Adds the Re:Avaritia Compressor as the last optional mode.
 */
public final class CompressorEditor {
    /**
     * Reflective handle on CustomRecipeEditor, resolved once in the static block. Every invokeCore
     * call and most state reads and writes go through it.
     */
    private static final Class<?> CORE;
    private static final Class<?> VANILLA_LOGIC;

    /**
     * Value of CustomRecipeEditor.customMode for this editor, where 0 means a vanilla mode and 1
     * means index 4. It is also written to customDragMode while a drag starts here.
     */
    private static final int MODE_COMPRESSOR = 2;
    /**
     * Written to compressorAmount on first initialization when the stored count is 1 or less, and
     * again by the reset button.
     */
    private static final int DEFAULT_INPUT_COUNT = 1000;
    private static final int DEFAULT_TIME_COST = 240;
    /**
     * Used for both drawing and hit-testing the checkbox, so the clickable area matches the
     * painted box.
     */
    private static final int CHECKBOX_SIZE = 12;
    private static final int BOX_BACKGROUND = 0xFF20262E;
    private static final int BLUE_OUTLINE = 0xFF8CA1BE;
    private static final int CHECKED_FILL = 0xFF74B9F2;
    private static final int TEXT = 0xFFD5DEEA;
    private static final int LABEL = 0xFFCAD5E4;
    private static final int FOCUS_OUTLINE = 0xFF9ED0FF;

    /**
     * Guards the one-time defaults in initializeCompressorState. It is only ever set to true, so
     * those defaults apply once for the life of the class.
     */
    private static boolean initialized;
    /**
     * Toggled by the checkbox and cleared by the reset button. When true, the export adds an
     * event.remove line for the recipe id.
     */
    private static boolean removeOriginal;
    /**
     * Only while timeFocused is set do beforeKeyPressed and beforeCharTyped act; otherwise they
     * return -1. timeSelectAll makes the next digit replace the text and the next delete clear it.
     */
    private static boolean timeFocused;
    private static boolean timeSelectAll;
    /**
     * Holds digits only, at most 9 of them, and may be empty. It is parsed only by parsedTimeCost
     * at export.
     */
    private static String timeText = Integer.toString(DEFAULT_TIME_COST);

    static {
        // If either class cannot be loaded, the error is wrapped so that CompressorEditor itself
        // fails to initialize.
        try {
            CORE = Class.forName("dev.taldefen.client.CustomRecipeEditor");
            VANILLA_LOGIC = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * All members are static; the class is never instantiated.
     */
    private CompressorEditor() {
    }

    /**
     * Reports four vanilla entries, plus indices 4 and 5 when the avaritia mod is loaded.
     */
    public static int typeCount() {
        return isAvaritiaInstalled() ? 6 : 4;
    }

    /**
     * Indices 4 and 5 read "Unknown" without avaritia, matching typeCount's count of 4.
     */
    public static String typeLabel(int index) {
        return switch (index) {
            case 0 -> "Crafting";
            case 1 -> "Shapeless";
            case 2 -> "Smelting";
            case 3 -> "Fuel";
            case 4 -> isAvaritiaInstalled() ? "Re:Avaritia" : "Unknown";
            case 5 -> isAvaritiaInstalled() ? "Compressor" : "Unknown";
            default -> "Unknown";
        };
    }

    /**
     * Indices 0 to 3 are active only while customMode is 0 and RecipeEditorLogic's currentMode equals
     * the index. Indices 4 and 5 need Avaritia and customMode 1 or 2. Any reflective failure reads
     * as inactive.
     */
    public static boolean typeActive(int index) {
        try {
            int mode = staticInt(CORE, "customMode");
            if (index >= 0 && index < 4) {
                return mode == 0 && staticInt(VANILLA_LOGIC, "currentMode") == index;
            }
            if (!isAvaritiaInstalled()) {
                return false;
            }
            if (index == 4) {
                return mode == 1;
            }
            // Any index past 5, or a negative one, falls through to false here.
            return index == 5 && mode == MODE_COMPRESSOR;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike typeActive, reflective failures propagate to the caller. Index 5 enters the
     * compressor mode and then applies this class's defaults.
     */
    public static void activateType(Object screen, int index) throws Exception {
        // Switching modes clears focus from both text fields.
        setStatic(CORE, "recipeIdFocused", false);
        timeFocused = false;
        timeSelectAll = false;
        if (index >= 0 && index < 4) {
            setStatic(CORE, "customMode", 0);
            int x = intField(screen, "leftX");
            int y = intField(screen, "leftY");
            int width = intField(screen, "leftW");
            // Rows are 28 apart, starting 29 below leftY. With leftY 40 and index 2, rowY is 125,
            // so the click lands at y 135. With leftX 10 and leftW 100, it lands at x 60.
            int rowY = y + 29 + index * 28;
            Method handler = findMethod(VANILLA_LOGIC, "handleMouseClicked", 4);
            handler.setAccessible(true);
            // Vanilla modes are chosen by replaying a left click through RecipeEditorLogic, in the
            // middle of the row and at least 8 in from leftX.
            handler.invoke(null, screen, (double) (x + Math.max(8, width / 2)), (double) (rowY + 10), 0);
            return;
        }
        // Without avaritia, indices 4 and above change nothing beyond the focus cleared above.
        if (!isAvaritiaInstalled()) {
            return;
        }
        if (index == 4) {
            invokeCore("enterMode", 1);
            return;
        }
        if (index == 5) {
            invokeCore("enterMode", MODE_COMPRESSOR);
            initializeCompressorState();
        }
    }

    public static boolean compressorAvailable() {
        return isAvaritiaInstalled();
    }

    /**
     * Initializes state first, then draws the panel clipped to the centre area, then draws
     * unclipped overlays. Reflective errors propagate to the caller.
     */
    public static void drawCompressorEditor(Object screen, Object graphics, int mouseX, int mouseY) throws Exception {
        initializeCompressorState();
        Object geometry = invokeCore("geometry", screen);
        int x = intField(geometry, "centerX");
        int y = intField(geometry, "centerY");
        int width = intField(geometry, "centerW");
        // The clip ends 4 above the search box but always keeps at least one row. With centerY 50
        // and searchY 300 the bottom is 296; with searchY 52 it is max(51, 48), which is 51.
        int scissorBottom = Math.max(y + 1, intField(screen, "searchY") - 4);
        invokeCore("enableScissor", graphics, x, y, x + width, scissorBottom);
        // The finally ensures disableScissor runs even when a draw call throws. The bottom
        // buttons, tooltip, dragged stack and search box are drawn after it, so they are not
        // clipped and sit on top of the panel.
        try {
            invokeCore("drawEditorBackground", screen, graphics, geometry);
            invokeCore("drawEditorHeader", screen, graphics, geometry, "Re:Avaritia Compressor");
            invokeCore("drawRecipeId", screen, graphics, geometry, stringField(CORE, "compressorRecipeId"));
            int outputX = intField(geometry, "outputX");
            int outputY = intField(geometry, "outputY");
            int slot = intField(geometry, "outputSize");
            // The input slot is centred in the grid area on the output's row. Only the input
            // count, not a grid, describes the input.
            int inputX = compressorInputX(geometry);
            int inputY = outputY;
            int slotSize = slot;
            int fieldX = intField(geometry, "amountX");
            int countY = intField(geometry, "amountY");
            int fieldW = intField(geometry, "amountW");
            // The time field sits 30 below the count field, and the checkbox 29 below the time
            // field. beforeMouseClicked repeats these offsets, so both places must change
            // together.
            int timeY = countY + 30;
            int checkX = intField(geometry, "removeX");
            int checkY = timeY + 29;
            centeredText(screen, graphics, "Input", inputX, slotSize, inputY - 13, LABEL);
            invokeCore("compactSlot", screen, graphics, inputX, inputY, slotSize,
                contains(mouseX, mouseY, inputX, inputY, slotSize, slotSize));
            // Only entry 0 of COMPRESSOR_INPUTS is shown and used; initializeCompressorState nulls
            // the others.
            renderStackInSlot(screen, graphics, ((Object[]) staticField(CORE, "COMPRESSOR_INPUTS"))[0],
                inputX, inputY, slotSize);
            // The arrow is placed 30 left of and 6 below the output slot's corner.
            invokeCore("drawArrow", screen, graphics, outputX - 30, outputY + 6);
            centeredText(screen, graphics, "Output", outputX, slot, outputY - 13, LABEL);
            invokeCore("compactSlot", screen, graphics, outputX, outputY, slot,
                contains(mouseX, mouseY, outputX, outputY, slot, slot));
            renderStackInSlot(screen, graphics, staticField(CORE, "compressorOutput"), outputX, outputY, slot);
            // The shown count is at least 1 even if compressorAmount holds less. The export
            // applies the same floor.
            drawNumberField(screen, graphics, "Input count", fieldX, countY, fieldW,
                Integer.toString(Math.max(1, staticInt(CORE, "compressorAmount"))),
                staticBoolean(CORE, "amountFocused"));
            drawNumberField(screen, graphics, "Time cost", fieldX, timeY, fieldW,
                timeText.isEmpty() ? "" : timeText, timeFocused);
            drawCheckbox(screen, graphics, "Remove original", checkX, checkY, removeOriginal);
            invokeCore("drawStatus", screen, graphics, geometry);
        } finally {
            invokeCore("disableScissor", graphics);
        }
        invokeCore("drawBottomButtons", screen, graphics, "Export Compressor", false);
        drawTooltipIfNeeded(screen, graphics, geometry, mouseX, mouseY);
        invokeCore("drawDraggedStack", screen, graphics, mouseX, mouseY);
        drawSearchBox(screen, graphics);
    }

    /**
     * Returns -1 outside compressor mode and 0 for any non-left button. Hits are tested in order,
     * and the first match returns 1. A thrown error is logged and reported as 1.
     */
    public static int beforeMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        if (!isCompressorMode()) return -1;
        if (button != 0) return 0;
        try {
            initializeCompressorState();
            Object geometry = invokeCore("geometry", screen);
            int fieldX = intField(geometry, "amountX");
            int countY = intField(geometry, "amountY");
            int fieldW = intField(geometry, "amountW");
            int timeY = countY + 30;
            int checkX = intField(geometry, "removeX");
            int checkY = timeY + 29;
            int left = intField(screen, "outerX");
            int top = intField(screen, "outerY");
            int width = intField(screen, "outerW");
            int height = intField(screen, "outerH");
            // Bottom buttons sit 27 above the outer bottom edge. The one at left+94 (70 by 20)
            // resets the editor, and the one 104 in from the right edge (96 wide) is passed on
            // with -1.
            int buttonY = top + height - 27;
            int exportX = left + width - 104;
            // Resets the shared recipe, sets the count to 1000 and the time to 240, unchecks
            // removal, drops time focus and records the state in history.
            if (contains(mouseX, mouseY, left + 94, buttonY, 70, 20)) {
                invokeCore("clearCurrentRecipe");
                setStatic(CORE, "compressorAmount", DEFAULT_INPUT_COUNT);
                clearHiddenInputs();
                timeText = Integer.toString(DEFAULT_TIME_COST);
                removeOriginal = false;
                timeFocused = false;
                invokeCore("pushCurrentHistory");
                return 1;
            }
            int outputX = intField(geometry, "outputX");
            int outputY = intField(geometry, "outputY");
            int slot = intField(geometry, "outputSize");
            // Picking up the input moves it into the drag, empties the slot and records source 0
            // and this mode. That lets restoreDraggedSource put it back. A click on an empty slot
            // is still consumed.
            if (contains(mouseX, mouseY, compressorInputX(geometry), outputY, slot, slot)) {
                timeFocused = false;
                Object stack = ((Object[]) staticField(CORE, "COMPRESSOR_INPUTS"))[0];
                if (!isEmpty(screen, stack)) {
                    invokeCore("setDragging", screen, stack);
                    ((Object[]) staticField(CORE, "COMPRESSOR_INPUTS"))[0] = null;
                    setStatic(CORE, "customDragSource", 0);
                    setStatic(CORE, "customDragMode", MODE_COMPRESSOR);
                }
                return 1;
            }
            if (contains(mouseX, mouseY, outputX, outputY, slot, slot)) {
                timeFocused = false;
                Object stack = staticField(CORE, "compressorOutput");
                if (!isEmpty(screen, stack)) {
                    invokeCore("setDragging", screen, stack);
                    setStatic(CORE, "compressorOutput", null);
                    // Source 81 marks the output slot; restoreDraggedSource treats any source of
                    // 81 or more as the output.
                    setStatic(CORE, "customDragSource", 9 * 9);
                    setStatic(CORE, "customDragMode", MODE_COMPRESSOR);
                }
                return 1;
            }
            // Focusing the time field selects its text, so the first digit replaces it. It also
            // unfocuses the recipe id and count fields, so only one field takes keys.
            if (contains(mouseX, mouseY, fieldX, timeY, fieldW, 18)) {
                timeFocused = true;
                timeSelectAll = true;
                setStatic(CORE, "recipeIdFocused", false);
                setStatic(CORE, "amountFocused", false);
                return 1;
            }
            if (contains(mouseX, mouseY, checkX, checkY, CHECKBOX_SIZE, CHECKBOX_SIZE)) {
                removeOriginal = !removeOriginal;
                timeFocused = false;
                return 1;
            }
            // The 130-wide strip right of the box covers the label. It is consumed but does not
            // toggle the checkbox.
            if (contains(mouseX, mouseY, checkX + CHECKBOX_SIZE, checkY, 130, CHECKBOX_SIZE)) {
                timeFocused = false;
                return 1;
            }
            if (!contains(mouseX, mouseY, fieldX, timeY, fieldW, 18)) {
                timeFocused = false;
                timeSelectAll = false;
            }
            // Clicks on grid slots are consumed; everything else falls through to the base screen.
            if (((Number) invokeCore("slotAt", geometry, mouseX, mouseY, 9)).intValue() >= 0) return 1;
            if (contains(mouseX, mouseY, exportX, buttonY, 96, 20)) return -1;
            return -1;
        } catch (Throwable error) {
            log("Compressor mouse click failed", error);
            return 1;
        }
    }

    /**
     * A drop on the input or output slot stores a copy with count 1 and records history. A drop on
     * a grid slot puts the stack back where it came from. Elsewhere it returns -1 and leaves the
     * drag to the screen.
     */
    public static int beforeMouseReleased(Object screen, double mouseX, double mouseY, int button) {
        if (!isCompressorMode()) return -1;
        if (button != 0) return 0;
        try {
            Object dragged = fieldValue(screen, "draggingStack");
            if (isEmpty(screen, dragged)) return 0;
            Object geometry = invokeCore("geometry", screen);
            int outputX = intField(geometry, "outputX");
            int outputY = intField(geometry, "outputY");
            int slot = intField(geometry, "outputSize");
            if (contains(mouseX, mouseY, compressorInputX(geometry), outputY, slot, slot)) {
                Object stack = invokeCore("copyStack", dragged);
                // The dragged count is discarded: dropping 64 items stores 1, because the export
                // takes its count from compressorAmount instead.
                invokeCore("setStackCount", stack, 1);
                ((Object[]) staticField(CORE, "COMPRESSOR_INPUTS"))[0] = stack;
                finishDrag(screen);
                invokeCore("pushCurrentHistory");
                return 1;
            }
            if (contains(mouseX, mouseY, outputX, outputY, slot, slot)) {
                Object stack = invokeCore("copyStack", dragged);
                invokeCore("setStackCount", stack, 1);
                setStatic(CORE, "compressorOutput", stack);
                finishDrag(screen);
                invokeCore("pushCurrentHistory");
                return 1;
            }
            int slotIndex = ((Number) invokeCore("slotAt", geometry, mouseX, mouseY, 9)).intValue();
            if (slotIndex < 0) return -1;
            // Restoring must come before finishDrag, because finishDrag resets customDragSource to
            // -1, which restoreDraggedSource would then ignore.
            restoreDraggedSource(dragged);
            finishDrag(screen);
            return 1;
        } catch (Throwable error) {
            log("Compressor mouse release failed", error);
            return 1;
        }
    }

    /**
     * Runs only while the time field has focus. Every key not matched below still returns 1, so
     * the screen does not receive it.
     */
    public static int beforeKeyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        if (!isCompressorMode() || !timeFocused) return -1;
        // Bit 2 of the modifiers is read as ctrl; with key 65 it selects the whole time text.
        boolean ctrl = (modifiers & 2) != 0;
        if (ctrl && keyCode == 65) {
            timeSelectAll = true;
            return 1;
        }
        // These keys clear the text when it is all selected, or else drop its last digit; both
        // cases end the selection.
        if (keyCode == 259 || keyCode == 261) {
            if (timeSelectAll) {
                timeText = "";
            } else if (!timeText.isEmpty()) {
                timeText = timeText.substring(0, timeText.length() - 1);
            }
            timeSelectAll = false;
            return 1;
        }
        // These keys leave the field and keep the text as typed.
        if (keyCode == 257 || keyCode == 335 || keyCode == 258) {
            timeFocused = false;
            timeSelectAll = false;
            return 1;
        }
        if (keyCode == 256) {
            timeFocused = false;
            timeSelectAll = false;
            // Let the screen handle escape itself.
            return -1;
        }
        return 1;
    }

    /**
     * Non-digits are swallowed. Typing 5 after "240" gives "2405", while typing 7 with all
     * selected gives "7". Selection ends even when the new text is rejected.
     */
    public static int beforeCharTyped(Object screen, char chr, int modifiers) {
        if (!isCompressorMode() || !timeFocused) return -1;
        if (!Character.isDigit(chr)) return 1;
        String next = timeSelectAll ? Character.toString(chr) : timeText + chr;
        timeSelectAll = false;
        // Capping at 9 digits keeps every accepted value at or below 999999999, so it always fits
        // in an int.
        if (next.length() > 9) return 1;
        try {
            if (Long.parseLong(next) <= Integer.MAX_VALUE) timeText = next;
        } catch (NumberFormatException ignored) {
            // Keep the current value.
        }
        return 1;
    }

    /**
     * Clamps to between 1 and Integer.MAX_VALUE: "0" and "-5" give 1, and "5000000000" gives
     * 2147483647. Text that Long cannot parse, including null and numbers past the long range,
     * also gives 1.
     */
    public static int parsePositiveAmount(String text) {
        try {
            return (int) Math.max(1, Math.min(Integer.MAX_VALUE, Long.parseLong(text)));
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Checks the id, input, output and time cost in that order. Each failure sets a status and
     * returns before any file is touched. The script is written only to a new file, never over an
     * existing one.
     */
    public static void exportCompressorRecipe(Object screen) {
        try {
            initializeCompressorState();
            // After normalizeRecipeId, the id must be non-empty and contain a colon.
            String outputId = (String) invokeCore("normalizeRecipeId", stringField(CORE, "compressorRecipeId"));
            if (outputId == null || outputId.isEmpty() || !outputId.contains(":")) {
                status("Recipe ID must look like kubejs:recipe_name");
                return;
            }
            Object input = ((Object[]) staticField(CORE, "COMPRESSOR_INPUTS"))[0];
            if (isEmpty(screen, input)) {
                status("Add an input item first");
                return;
            }
            Object output = staticField(CORE, "compressorOutput");
            if (isEmpty(screen, output)) {
                status("Add an output item first");
                return;
            }
            // The count is floored at 1, the same as in the panel display.
            int inputCount = Math.max(1, staticInt(CORE, "compressorAmount"));
            int timeCost = parsedTimeCost();
            if (timeCost <= 0) {
                status("Time cost must be greater than 0");
                return;
            }
            // Each item id comes from the core stackId and is then passed, together with its
            // stack, through CompressorJeiImport.stackIdWithSingularity.
            String inputId = CompressorJeiImport.stackIdWithSingularity(screen, input,
                (String) invokeCore("stackId", screen, input));
            String outputItem = CompressorJeiImport.stackIdWithSingularity(screen, output,
                (String) invokeCore("stackId", screen, output));
            // For id kubejs:foo, input a:b, output c:d, count 1000 and time 240, the script calls
            // avaritia.compressor('a:b', 'c:d').inputCount(1000).timeCost(240).id('kubejs:foo').
            // With removal checked, it first removes kubejs:foo of type avaritia:compressor.
            StringBuilder script = new StringBuilder();
            script.append("ServerEvents.recipes(event => {\n");
            if (removeOriginal) {
                script.append("  event.remove({ id: '").append(escapeJs(outputId))
                    .append("', type: 'avaritia:compressor' })\n");
            }
            script.append("  const { avaritia } = event.recipes\n")
                .append("  avaritia.compressor('").append(escapeJs(inputId)).append("', '")
                .append(escapeJs(outputItem)).append("')\n")
                .append("    .inputCount(").append(inputCount).append(")\n")
                .append("    .timeCost(").append(timeCost).append(")\n")
                .append("    .id('").append(escapeJs(outputId)).append("')\n")
                .append("})\n");
            Path scriptsDir = gameDirectory().resolve("kubejs").resolve("server_scripts");
            Files.createDirectories(scriptsDir);
            // Colons and slashes become underscores, so kubejs:a/b is written to kubejs_a_b.js.
            // Ids that map to the same name hit the exists check below.
            Path scriptFile = scriptsDir.resolve(outputId.replace(':', '_').replace('/', '_') + ".js");
            if (Files.exists(scriptFile)) {
                status("Recipe ID already exists");
                return;
            }
            // CREATE_NEW makes the write throw if the file appears after the exists check. That
            // error goes to the catch like any other.
            Files.writeString(scriptFile, script.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            if (!Files.isRegularFile(scriptFile) || Files.size(scriptFile) <= 0L) {
                throw new IllegalStateException("The exported script was not created");
            }
            status("Re:Avaritia compressor exported: " + scriptFile.getFileName());
            System.out.println("[KRD v1.1] Exported Re:Avaritia compressor recipe to "
                + scriptFile.toAbsolutePath());
        } catch (Throwable error) {
            statusSafely("Compressor export failed: " + error.getClass().getSimpleName());
            log("Compressor export failed", error);
        }
    }

    /**
     * Hidden inputs are cleared on every call, which happens on each draw and click. The defaults
     * below apply only on the first call.
     */
    private static void initializeCompressorState() throws Exception {
        clearHiddenInputs();
        if (!initialized) {
            // compressorAmount is the compressor input count; a value of 1 or less is
            // raised to 1000.
            if (staticInt(CORE, "compressorAmount") <= 1) {
                // Default input count for a new compressor recipe.
                setStatic(CORE, "compressorAmount", DEFAULT_INPUT_COUNT);
            }
            String currentId = stringField(CORE, "compressorRecipeId");
            // A blank id, or one containing "create", is replaced. The cursor and anchor are then
            // both moved to the end of the new id.
            if (currentId == null || currentId.isBlank() || currentId.contains("create")) {
                setStatic(CORE, "compressorRecipeId", "kubejs:avaritia_compressor_recipe");
                setStatic(CORE, "recipeIdCursor", "kubejs:avaritia_compressor_recipe".length());
                setStatic(CORE, "recipeIdAnchor", "kubejs:avaritia_compressor_recipe".length());
            }
            // First entry into the mode always resets the time text to 240, whatever was typed
            // earlier.
            timeText = Integer.toString(DEFAULT_TIME_COST);
            initialized = true;
        }
    }

    /**
     * Nulls every entry after index 0. An array of length 0 or 1 is left as it is.
     */
    private static void clearHiddenInputs() throws Exception {
        Object[] stacks = (Object[]) staticField(CORE, "COMPRESSOR_INPUTS");
        for (int i = 1; i < stacks.length; i++) stacks[i] = null;
    }

    /**
     * Acts only for drags this class started, meaning mode 2 and a source of 0 or more. Sources 1
     * to 80 are ignored. The copy keeps the dragged stack's full count.
     */
    private static void restoreDraggedSource(Object stack) throws Exception {
        int source = staticInt(CORE, "customDragSource");
        int mode = staticInt(CORE, "customDragMode");
        if (source < 0 || mode != MODE_COMPRESSOR) return;
        Object copy = invokeCore("copyStack", stack);
        if (source == 0) ((Object[]) staticField(CORE, "COMPRESSOR_INPUTS"))[0] = copy;
        else if (source >= 9 * 9) setStatic(CORE, "compressorOutput", copy);
    }

    /**
     * Source -1 and mode 0 are the no-drag markers that restoreDraggedSource checks.
     */
    private static void finishDrag(Object screen) throws Exception {
        invokeCore("finishDrag", screen);
        setStatic(CORE, "customDragSource", -1);
        setStatic(CORE, "customDragMode", 0);
    }

    /**
     * Draws the label 12 above an 18-high field and outlines it when focused. The value is centred
     * with at least 3 of padding: width 60 and text 18 give x+21, while text 70 gives x+3.
     */
    private static void drawNumberField(Object screen, Object graphics, String label, int x, int y,
                                        int width, String value, boolean focused) throws Exception {
        text(screen, graphics, label, x, y - 12, LABEL);
        invokeCore("field", screen, graphics, x, y, width, 18);
        if (focused) outline(screen, graphics, x, y, width, 18, FOCUS_OUTLINE);
        int valueX = x + Math.max(3, (width - textWidth(screen, value)) / 2);
        text(screen, graphics, value, valueX, y + 6, 0xFFFFFFFF);
    }

    /**
     * Draws a 12-pixel box; when checked, a 6-pixel square inset by 3 is filled. The label starts
     * 5 right of the box.
     */
    private static void drawCheckbox(Object screen, Object graphics, String label, int x, int y,
                                     boolean checked) throws Exception {
        fill(screen, graphics, x, y, x + CHECKBOX_SIZE, y + CHECKBOX_SIZE, BOX_BACKGROUND);
        outline(screen, graphics, x, y, CHECKBOX_SIZE, CHECKBOX_SIZE, BLUE_OUTLINE);
        if (checked) {
            fill(screen, graphics, x + 3, y + 3, x + CHECKBOX_SIZE - 3, y + CHECKBOX_SIZE - 3, CHECKED_FILL);
        }
        text(screen, graphics, label, x + CHECKBOX_SIZE + 5, y + 3, TEXT);
    }

    private static void centeredText(Object screen, Object graphics, String value, int x, int width,
                                     int y, int color) throws Exception {
        // Text wider than the width starts at x instead of to its left.
        text(screen, graphics, value, x + Math.max(0, (width - textWidth(screen, value)) / 2), y, color);
    }

    /**
     * Scale is (slotSize-4)/16 clamped to the range 0.25 to 1. A slot of 18 gives 0.875, a
     * 14-pixel item and offset 2; a slot of 24 gives scale 1 and offset 4.
     */
    private static void renderStackInSlot(Object screen, Object graphics, Object stack, int slotX,
                                          int slotY, int slotSize) throws Exception {
        if (isEmpty(screen, stack)) return;
        float scale = Math.min(1.0F, Math.max(0.25F, (slotSize - 4) / 16.0F));
        int offset = Math.max(2, (slotSize - Math.round(16.0F * scale)) / 2);
        invokeCore("renderScaledItem", screen, graphics, stack, slotX + offset, slotY + offset, scale);
    }

    /**
     * The input slot is checked first. Off both slots, hovered stays null and is handed to the
     * core isEmpty check.
     */
    private static void drawTooltipIfNeeded(Object screen, Object graphics, Object geometry,
                                            int mouseX, int mouseY) throws Exception {
        int outputX = intField(geometry, "outputX");
        int outputY = intField(geometry, "outputY");
        int slot = intField(geometry, "outputSize");
        Object hovered = null;
        if (contains(mouseX, mouseY, compressorInputX(geometry), outputY, slot, slot)) {
            hovered = ((Object[]) staticField(CORE, "COMPRESSOR_INPUTS"))[0];
        } else if (contains(mouseX, mouseY, outputX, outputY, slot, slot)) {
            hovered = staticField(CORE, "compressorOutput");
        }
        if (!isEmpty(screen, hovered)) {
            invokeCore("renderTooltip", screen, graphics, hovered, mouseX, mouseY);
        }
    }

    /**
     * With gridAreaX 100, gridAreaW 162 and slot 26, this gives 100+68, which is 168. A grid
     * narrower than the slot starts it at gridAreaX.
     */
    private static int compressorInputX(Object geometry) throws Exception {
        int gridX = intField(geometry, "gridAreaX");
        int gridW = intField(geometry, "gridAreaW");
        int slot = intField(geometry, "outputSize");
        return gridX + Math.max(0, (gridW - slot) / 2);
    }

    private static void drawSearchBox(Object screen, Object graphics) {
        try {
            // Takes the first one-argument method with this name, searching the screen's class
            // before its superclasses.
            Method draw = findMethod(screen.getClass(), "drawSearchBox", 1);
            draw.setAccessible(true);
            draw.invoke(screen, graphics);
        } catch (Throwable ignored) {
            // Drawing the search box here is best effort.
        }
    }

    /**
     * A reflective failure reads as not in compressor mode, so every hook returns -1.
     */
    private static boolean isCompressorMode() {
        try {
            return staticInt(CORE, "customMode") == MODE_COMPRESSOR;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Blank text gives 0, which the export rejects; "0" does too. Nine-digit text always fits in
     * an int.
     */
    private static int parsedTimeCost() {
        if (timeText == null || timeText.isBlank()) return 0;
        try { return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(timeText)); }
        catch (Throwable ignored) { return 0; }
    }

    /**
     * Asks NeoForge's ModList first; if that lookup fails, the avaritiaInstalled flag in
     * CustomRecipeEditor is used, and false is returned if both fail.
     */
    private static boolean isAvaritiaInstalled() {
        // Checked on every call rather than cached.
        try {
            Class<?> modList = Class.forName("net.neoforged.fml.ModList");
            Object list = modList.getMethod("get").invoke(null);
            return (Boolean) modList.getMethod("isLoaded", String.class).invoke(list, "avaritia");
        } catch (Throwable ignored) {
            try { return staticBoolean(CORE, "avaritiaInstalled"); }
            catch (Throwable ignored2) { return false; }
        }
    }

    /**
     * Reads the GAMEDIR holder and calls its get method. A failure, or a result that is not a
     * Path, falls back to the core's gameDirectory, and if that also fails it throws.
     */
    private static Path gameDirectory() throws Exception {
        try {
            Class<?> paths = Class.forName("net.neoforged.fml.loading.FMLPaths");
            Field field = paths.getDeclaredField("GAMEDIR");
            field.setAccessible(true);
            Object holder = field.get(null);
            Object value = holder.getClass().getMethod("get").invoke(holder);
            if (value instanceof Path path) return path;
        } catch (Throwable ignored) {
            // Fall back to CustomRecipeEditor.gameDirectory() below.
        }
        Object value = invokeCore("gameDirectory");
        if (value instanceof Path path) return path;
        throw new IllegalStateException("Could not find the game directory");
    }

    private static boolean isEmpty(Object screen, Object stack) throws Exception {
        return (Boolean) invokeCore("isEmpty", screen, stack);
    }

    private static void status(String message) throws Exception {
        invokeCore("status", message);
    }

    private static void statusSafely(String message) {
        try { status(message); }
        catch (Throwable ignored) { /* Avoid replacing the original error. */ }
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled.
     * a'b becomes a\'b, and a\b becomes a\\b. Null becomes an empty string.
     */
    private static String escapeJs(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static void fill(Object screen, Object graphics, int x1, int y1, int x2, int y2, int color)
        throws Exception { invokeCore("fill", screen, graphics, x1, y1, x2, y2, color); }

    private static void outline(Object screen, Object graphics, int x, int y, int width, int height,
                                int color) throws Exception {
        invokeCore("outline", screen, graphics, x, y, width, height, color);
    }

    private static void text(Object screen, Object graphics, String value, int x, int y, int color)
        throws Exception { invokeCore("text", screen, graphics, value, x, y, color); }

    private static int textWidth(Object screen, String value) throws Exception {
        return ((Number) invokeCore("textWidth", screen, value)).intValue();
    }

    /**
     * Calls a static helper, so the target is null. Boxed arguments such as Integer are matched to
     * int parameters by compatible.
     */
    private static Object invokeCore(String name, Object... args) throws Exception {
        // Core helpers may be private and overloaded, so they are matched by name and argument types.
        Method method = findCompatibleMethod(CORE, name, args);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * Returns the first method whose name, count and every argument fit, searching the class
     * before its superclasses.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object[] args)
        throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (!compatible(parameters[i], args[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) return method;
            }
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    /**
     * Null fits any reference parameter but no primitive. A primitive needs its exact wrapper, so
     * an Integer does not match a long parameter.
     */
    private static boolean compatible(Class<?> parameter, Object value) {
        if (value == null) return !parameter.isPrimitive();
        if (!parameter.isPrimitive()) return parameter.isInstance(value) || parameter == Object.class;
        return parameter == int.class && value instanceof Integer
            || parameter == long.class && value instanceof Long
            || parameter == boolean.class && value instanceof Boolean
            || parameter == double.class && value instanceof Double
            || parameter == float.class && value instanceof Float
            || parameter == char.class && value instanceof Character
            || parameter == short.class && value instanceof Short
            || parameter == byte.class && value instanceof Byte;
    }

    /**
     * The field is found on the class or its nearest superclass that declares it, and read as
     * static.
     */
    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = findField(type, name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static int staticInt(Class<?> type, String name) throws Exception {
        return ((Number) staticField(type, name)).intValue();
    }

    private static boolean staticBoolean(Class<?> type, String name) throws Exception {
        Object value = staticField(type, name);
        // Null, or any value that is not a Boolean, reads as false.
        return value instanceof Boolean bool && bool;
    }

    private static String stringField(Class<?> type, String name) throws Exception {
        Object value = staticField(type, name);
        // Null reads as an empty string; other values use toString.
        return value == null ? "" : value.toString();
    }

    /**
     * int and boolean fields are set through their primitive setters, with the int value taken
     * from any Number. Other types take the value as given.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = findField(type, name);
        field.setAccessible(true);
        if (field.getType() == int.class) field.setInt(null, ((Number) value).intValue());
        else if (field.getType() == boolean.class) field.setBoolean(null, (Boolean) value);
        else field.set(null, value);
    }

    /**
     * Searches the target's runtime class and then its superclasses.
     */
    private static Object fieldValue(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static int intField(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.getInt(target);
    }

    /**
     * The nearest class that declares the name wins, so a subclass field hides a superclass one.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches by name and parameter count only, returning the first such method found.
     */
    private static Method findMethod(Class<?> type, String name, int parameters)
        throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) return method;
            }
        }
        throw new NoSuchMethodException(name + "/" + parameters);
    }

    /**
     * Edges are half-open: a box at x 10 with width 18 covers mouse x from 10 up to just below 28.
     */
    private static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Writes the message and the stack trace to stderr.
     */
    private static void log(String message, Throwable error) {
        System.err.println("[KRD v1.1] " + message);
        error.printStackTrace();
    }
}
