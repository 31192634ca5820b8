/*
 * Turns a recipe shown in a JEI recipe view into the contents of the recipe designer screen,
 * reaching the screen, its logic classes and the game's item stacks only through reflection.
 * rememberScreen must first record a designer screen. importFromJei then reads the recipe into an
 * ImportData and either applies it at once or, when the designer already holds work, parks it in
 * pendingImport and raises a confirm overlay. While that overlay is open, the screen's draw, click
 * and key hooks go through drawImportOverlay, handleOverlayClick and handleOverlayKey, and
 * confirming applies the parked import. Applying records the source recipe id per screen and mode,
 * which patchExportedScript later uses to add a removal of the original recipe to an exported
 * script.
 */
package dev.taldefen.client;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JeiRecipeImport {
    /**
     * Mode numbers double as indexes into the per-screen id arrays in ORIGINAL_IDS and the
     * overlay's AMOUNTS array, and are passed unchanged to switchMode, so they must stay 0 to 2
     * and agree with the designer's own numbering.
     */
    private static final int MODE_CRAFTING = 0;
    private static final int MODE_SHAPELESS = 1;
    private static final int MODE_SMELTING = 2;
    /**
     * Source recipe id per designer screen, indexed by mode. Weak keys let an entry go once its
     * screen is no longer referenced elsewhere, and the synchronized wrapper guards the map
     * itself.
     */
    private static final Map<Object, String[]> ORIGINAL_IDS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * This field and the two below are shared between the import entry point and the screen hooks.
     * pendingImport only matters while importOverlayOpen is true, and every path in this class
     * that closes the overlay also clears it.
     */
    private static volatile Object lastDesignerScreen;
    private static volatile ImportData pendingImport;
    private static volatile boolean importOverlayOpen;
    /**
     * Matches a lowercase namespace:path id such as minecraft:oak_planks. resourceId lowercases
     * text before matching, so mixed-case input still matches.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private JeiRecipeImport() {
    }

    /**
     * Recognizes the designer only by class-name suffix, so any other screen leaves the remembered
     * one untouched. Nothing in this class clears the reference.
     */
    public static void rememberScreen(Object screen) {
        if (screen != null && screen.getClass().getName().endsWith("RecipeDesignerScreen")) {
            lastDesignerScreen = screen;
        }
    }

    public static boolean isImportOverlayOpen() {
        return importOverlayOpen;
    }

    public static boolean hasDesignerScreen() {
        return lastDesignerScreen != null;
    }

    /**
     * Returns null on success and a user-facing message otherwise. With doTransfer false, it only
     * checks that a designer is known and that the recipe is readable, and changes no state. With
     * doTransfer true, the import is stored first and then either held behind the confirm overlay
     * or applied at once. Any thrown error is logged and turned into a generic message.
     */
    public static String importFromJei(Object rawRecipe, Object recipeView, boolean doTransfer) {
        try {
            Object screen = lastDesignerScreen;
            if (screen == null) {
                return "Open KubeJS Recipe Designer first";
            }
            ImportData data = readRecipe(rawRecipe, recipeView);
            if (data == null) {
                return "This recipe type is not supported yet";
            }
            if (!doTransfer) {
                return null;
            }
            // Stored before the branch so the overlay path can pick it up on confirm; the direct
            // path clears it again once the import is applied.
            pendingImport = data;
            DesignerReturn.ignoreDelegate(screen);
            // Asks for confirmation only when the designer has a non-empty input cell, a non-empty
            // output or a saved id for the current mode.
            if (hasCurrentWork(screen)) {
                importOverlayOpen = true;
            } else {
                importOverlayOpen = false;
                applyImport(screen, data);
                pendingImport = null;
            }
            return null;
        } catch (Throwable error) {
            log("JEI import failed", error);
            return "Could not import this recipe";
        }
    }

    /**
     * Once the overlay is open it consumes every click, returning true even outside both buttons
     * or on error, so no click reaches the designer underneath. Only button 0 on one of the two
     * boxes closes it.
     */
    public static boolean handleOverlayClick(Object screen, int mouseX, int mouseY, int button) {
        if (!importOverlayOpen) {
            return false;
        }
        try {
            if (button == 0 && contains(mouseX, mouseY, importCancelBox(screen))) {
                importOverlayOpen = false;
                pendingImport = null;
                return true;
            }
            if (button == 0 && contains(mouseX, mouseY, importConfirmBox(screen))) {
                // The import is read and cleared, and the overlay closed, before applying, so the
                // overlay is gone whatever applyImport does.
                ImportData data = pendingImport;
                importOverlayOpen = false;
                pendingImport = null;
                if (data != null) {
                    applyImport(screen, data);
                }
                return true;
            }
            return true;
        } catch (Throwable error) {
            log("Import overlay click failed", error);
            return true;
        }
    }

    /**
     * Like the click handler, it consumes every key while the overlay is open. Key 256 cancels,
     * 257 or 335 confirms, and any other key leaves the overlay as it is.
     */
    public static boolean handleOverlayKey(Object screen, int key) {
        if (!importOverlayOpen) {
            return false;
        }
        if (key == 256) {
            importOverlayOpen = false;
            pendingImport = null;
        } else if (key == 257 || key == 335) {
            ImportData data = pendingImport;
            importOverlayOpen = false;
            pendingImport = null;
            if (data != null) {
                applyImport(screen, data);
            }
        }
        return true;
    }

    /**
     * Draws a translucent full-screen fill, then a centered panel with an outline and two lines of
     * text, then both buttons. The buttons use the same boxes the click handler tests. Everything
     * is drawn inside a pushed, forward-translated pose so it sits above the designer.
     */
    public static void drawImportOverlay(Object screen, Object graphics) {
        if (!importOverlayOpen) {
            return;
        }
        try {
            int width = intField(screen, "width");
            int height = intField(screen, "height");
            pushZ(graphics);
            fill(graphics, 0, 0, width, height, 0x99000000);
            int[] panel = importPanel(screen);
            fill(graphics, panel[0], panel[1], panel[0] + panel[2], panel[1] + panel[3], 0xFF24272D);
            outline(graphics, panel[0], panel[1], panel[2], panel[3], 0xFF777D86);
            centeredText(screen, graphics, "Replace current recipe?", panel[0], panel[0] + panel[2], panel[1] + 18, 0xFFFFFFFF);
            centeredText(screen, graphics, "The current designer contents will be replaced.", panel[0], panel[0] + panel[2], panel[1] + 40, 0xFFBFC5CE);
            drawButton(screen, graphics, importCancelBox(screen), "Cancel", false);
            drawButton(screen, graphics, importConfirmBox(screen), "Yes, Import", true);
            popZ(graphics);
        } catch (Throwable error) {
            log("Import overlay draw failed", error);
        }
    }

    /**
     * Adds an event.remove line for the imported recipe's original id directly after the opening
     * of the recipes handler in an exported script. Nothing is written for an out-of-range mode, a
     * screen with no import, an empty id for that mode, a missing file, a script without the
     * anchor, or a script that already removes that id, so repeated calls add only one line. With
     * id minecraft:torch, the inserted line is event.remove({ id: 'minecraft:torch' }), indented
     * two spaces.
     */
    public static void patchExportedScript(Object screen, int mode, Path script) {
        if (mode < MODE_CRAFTING || mode > MODE_SMELTING || script == null) {
            return;
        }
        try {
            String[] ids = ORIGINAL_IDS.get(screen);
            if (ids == null) {
                return;
            }
            String originalId = ids[mode];
            if (originalId == null || originalId.isBlank() || !Files.exists(script)) {
                return;
            }
            String content = Files.readString(script, StandardCharsets.UTF_8);
            String anchor = "ServerEvents.recipes(event => {";
            int index = content.indexOf(anchor);
            if (index < 0) {
                return;
            }
            String removal = "\n  event.remove({ id: '" + escape(originalId) + "' })";
            // Tested without the closing brace, so an existing removal of the same id that lists
            // further properties also counts as present.
            if (content.contains("event.remove({ id: '" + escape(originalId) + "'")) {
                return;
            }
            content = content.substring(0, index + anchor.length()) + removal + content.substring(index + anchor.length());
            Files.writeString(script, content, StandardCharsets.UTF_8);
        } catch (Throwable error) {
            log("Could not add original recipe removal", error);
        }
    }

    /**
     * Returns null for an unsupported recipe or when no output stack is shown. Shapeless is tested
     * before shaped because any class name containing shapeless also contains shaped. Stacks come
     * from the view's displayed slots rather than from the recipe's ingredients, and each one goes
     * through its copy method where it has one.
     */
    private static ImportData readRecipe(Object raw, Object view) throws Exception {
        Object recipe = unwrapRecipe(raw);
        if (recipe == null) {
            return null;
        }
        String className = recipe.getClass().getName().toLowerCase();
        int mode;
        if (className.contains("shapeless")) {
            mode = MODE_SHAPELESS;
        } else if (className.contains("shaped")) {
            mode = MODE_CRAFTING;
        } else if (className.contains("smelting")) {
            mode = MODE_SMELTING;
        } else {
            return null;
        }
        String recipeId = findRecipeId(raw, recipe);
        if (recipeId == null || recipeId.isBlank()) {
            // Fallback used when neither the holder, the recipe nor the raw object's string form
            // yields a namespace:path id.
            recipeId = "kubejs:imported_recipe";
        }
        List<?> slots = asList(invoke(view, "getSlotViews"));
        List<Object> tokens = new ArrayList<>();
        Object result = null;
        for (Object slot : slots) {
            String role = String.valueOf(invoke(slot, "getRole"));
            Object stack = optionalValue(invoke(slot, "getDisplayedItemStack"));
            // Any role ending in INPUT adds a token, even for an empty slot, so shaped positions
            // stay aligned; only the first non-empty stack whose role ends in OUTPUT becomes the
            // result.
            if (role.endsWith("INPUT")) {
                tokens.add(copyStack(stack));
            } else if (role.endsWith("OUTPUT") && result == null && !isEmptyStack(stack)) {
                result = copyStack(stack);
            }
        }
        if (isEmptyStack(result)) {
            return null;
        }
        // Always nine cells in row-major 3x3 order at index y*3+x; a null cell counts as empty.
        Object[] inputs = new Object[9];
        // Smelting keeps only the first non-empty input, placed in cell 0.
        if (mode == MODE_SMELTING) {
            for (Object token : tokens) {
                if (!isEmptyStack(token)) {
                    inputs[0] = token;
                    break;
                }
            }
        } else if (mode == MODE_SHAPELESS) {
            // Shapeless packs the non-empty inputs from cell 0 and drops any beyond the ninth.
            int index = 0;
            for (Object token : tokens) {
                if (!isEmptyStack(token)) {
                    if (index < inputs.length) {
                        inputs[index++] = token;
                    }
                }
            }
        } else {
            // positiveInt yields 0 when neither accessor gives a positive number, which sends the
            // recipe to the sequential fallback below.
            int width = positiveInt(recipe, "getWidth", "width");
            int height = positiveInt(recipe, "getHeight", "height");
            // With nine or more tokens, the view is taken to lay out the full grid already, so the
            // first nine map straight onto the cells.
            if (tokens.size() >= 9) {
                for (int i = 0; i < 9; i++) {
                    inputs[i] = tokens.get(i);
                }
            } else if (width > 0 && height > 0 && width <= 3 && height <= 3) {
                // Place the shaped pattern into the top-left of the 3x3 grid
                int index = 0;
                // A 2x2 recipe with four tokens fills cells 0, 1, 3 and 4, leaving the right
                // column and the bottom row empty.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (index < tokens.size()) {
                            inputs[y * 3 + x] = tokens.get(index++);
                        }
                    }
                }
            } else {
                // With unknown or oversize dimensions, tokens fill the cells in order, up to nine.
                for (int i = 0; i < tokens.size() && i < inputs.length; i++) {
                    inputs[i] = tokens.get(i);
                }
            }
        }
        // The stack's count moves into outputAmount and the stack itself is cut to one item;
        // Math.max keeps the amount at 1 or more even if the count reads 0 or less.
        int outputCount = stackCount(result);
        setStackCount(result, 1);
        return new ImportData(mode, recipeId, inputs, result, Math.max(1, outputCount));
    }

    /**
     * Steps run in a fixed order: the before hook, the mode switch, the grid and output, the drag
     * reset, the recipe id and its cursor fields, the output amount, the draft save, the
     * original-id record and the after hook. Both hooks are skipped silently if missing. On any
     * failure an error status is shown and the error logged, and steps already done stay applied.
     */
    private static void applyImport(Object screen, ImportData data) {
        try {
            Class<?> history = Class.forName("dev.taldefen.client.FuelExportAndUndoRedo");
            invokeStaticOptional(history, "beforeMouseClicked", screen);
            Class<?> logicClass = Class.forName("dev.taldefen.client.RecipeEditorLogic");
            Method switchMode = logicClass.getDeclaredMethod("switchMode", Object.class, int.class);
            switchMode.setAccessible(true);
            switchMode.invoke(null, screen, data.mode);
            Field inputField = findField(screen.getClass(), "recipeInputs");
            Object inputs = inputField.get(screen);
            // All nine cells are written, so cells the import left null clear whatever the
            // designer held there; recipeInputs must have at least nine entries or Array.set
            // throws.
            for (int i = 0; i < 9; i++) {
                Array.set(inputs, i, data.inputs[i]);
            }
            setField(screen, "recipeOutput", data.output);
            // Clears the dragged stack and its source fields so no drag carries over into the
            // replaced contents.
            setField(screen, "draggingStack", null);
            setIntField(screen, "draggingSourceType", -1);
            setIntField(screen, "draggingSourceIndex", -1);
            Method setCurrentRecipeId = logicClass.getDeclaredMethod("setCurrentRecipeId", String.class);
            setCurrentRecipeId.setAccessible(true);
            setCurrentRecipeId.invoke(null, data.recipeId);
            // Puts both recipe id cursor fields at the end of the new id.
            setStaticInt(logicClass, "recipeIdCursor", data.recipeId.length());
            setStaticInt(logicClass, "recipeIdAnchor", data.recipeId.length());
            Class<?> overlay = Class.forName("dev.taldefen.client.EditorOverlay");
            int[] amounts = (int[]) findField(overlay, "AMOUNTS").get(null);
            // AMOUNTS is indexed by mode; the bounds check skips the write if the array is too
            // short for this mode.
            if (data.mode >= 0 && data.mode < amounts.length) {
                amounts[data.mode] = data.outputAmount;
            }
            Method saveDraft = logicClass.getDeclaredMethod("saveDraft", Object.class);
            saveDraft.setAccessible(true);
            saveDraft.invoke(null, screen);
            // Recorded only after the draft save succeeds, so patchExportedScript sees ids only
            // from imports that got this far; each screen gets a new three-slot array on its first
            // import.
            ORIGINAL_IDS.computeIfAbsent(screen, ignored -> new String[3])[data.mode] = data.recipeId;
            invokeStaticOptional(history, "afterMouseClicked", screen);
            status("Recipe imported from JEI", true, 2600L);
        } catch (Throwable error) {
            status("Could not import this recipe", false, 3200L);
            log("Applying imported recipe failed", error);
        }
    }

    private static boolean hasCurrentWork(Object screen) throws Exception {
        Object inputs = findField(screen.getClass(), "recipeInputs").get(screen);
        for (int i = 0; i < Array.getLength(inputs); i++) {
            if (!isEmptyStack(Array.get(inputs, i))) {
                return true;
            }
        }
        if (!isEmptyStack(findField(screen.getClass(), "recipeOutput").get(screen))) {
            return true;
        }
        // The saved recipe id is read for the designer's current mode, not for the mode of the
        // incoming import.
        int mode = currentMode();
        Class<?> logicClass = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        Method getRecipeId = logicClass.getDeclaredMethod("savedRecipeId", int.class);
        String id = String.valueOf(getRecipeId.invoke(null, mode));
        return id != null && !id.isBlank();
    }

    /**
     * A recipe holder is unwrapped through its value accessor. Anything else, or a holder whose
     * value call returns null or fails, is returned as it is.
     */
    private static Object unwrapRecipe(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw.getClass().getName().contains("RecipeHolder")) {
            Object value = invokeOptional(raw, "value");
            if (value != null) {
                return value;
            }
        }
        return raw;
    }

    /**
     * Tries id, getId and getRecipeId on the raw object first, then on the unwrapped recipe, and
     * returns the first that yields an id. The last resort scans the raw object's string form.
     */
    private static String findRecipeId(Object raw, Object recipe) {
        for (Object source : new Object[] {raw, recipe}) {
            if (source == null) {
                continue;
            }
            for (String name : new String[] {"id", "getId", "getRecipeId"}) {
                String id = resourceId(invokeOptional(source, name));
                if (id != null) {
                    return id;
                }
            }
        }
        return resourceId(String.valueOf(raw));
    }

    /**
     * A location accessor returning a different object is preferred; the identity check stops an
     * object that returns itself from recursing forever. Otherwise the string form is scanned and
     * the last match wins, so for the text "type foo:bar id minecraft:stick" the result is
     * minecraft:stick.
     */
    private static String resourceId(Object value) {
        if (value == null) {
            return null;
        }
        Object location = invokeOptional(value, "location");
        if (location != null && location != value) {
            String fromLocation = resourceId(location);
            if (fromLocation != null) {
                return fromLocation;
            }
        }
        String text = String.valueOf(value);
        Matcher matcher = RESOURCE_ID.matcher(text.toLowerCase());
        String found = null;
        while (matcher.find()) {
            found = matcher.group();
        }
        return found;
    }

    /**
     * Tries each accessor name in order and returns the first positive number; zero, negative and
     * non-numeric results fall through, ending in 0.
     */
    private static int positiveInt(Object target, String... names) {
        for (String name : names) {
            Object value = invokeOptional(target, name);
            if (value instanceof Number number && number.intValue() > 0) {
                return number.intValue();
            }
        }
        return 0;
    }

    private static List<?> asList(Object value) {
        return value instanceof List<?> list ? list : List.of();
    }

    /**
     * Displayed stacks may arrive wrapped in an Optional; an empty one becomes null, which
     * isEmptyStack counts as empty.
     */
    private static Object optionalValue(Object value) {
        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }
        return value;
    }

    /**
     * Falls back to the same object when there is no copy method or the call returns null.
     */
    private static Object copyStack(Object stack) {
        if (stack == null) {
            return null;
        }
        Object copy = invokeOptional(stack, "copy");
        return copy != null ? copy : stack;
    }

    /**
     * Null counts as empty, but a stack without a working isEmpty method counts as non-empty.
     */
    private static boolean isEmptyStack(Object stack) {
        if (stack == null) {
            return true;
        }
        Object value = invokeOptional(stack, "isEmpty");
        return value instanceof Boolean bool && bool;
    }

    /**
     * Defaults to 1 when the count can't be read, including for a null stack.
     */
    private static int stackCount(Object stack) {
        Object value = invokeOptional(stack, "getCount");
        return value instanceof Number number ? number.intValue() : 1;
    }

    /**
     * Calls the first public one-argument setCount it finds and stops after that one attempt, even
     * if the call throws.
     */
    private static void setStackCount(Object stack, int count) {
        if (stack == null) {
            return;
        }
        for (Method method : stack.getClass().getMethods()) {
            if (method.getName().equals("setCount") && method.getParameterCount() == 1) {
                try {
                    method.invoke(stack, count);
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }

    private static void showDesignerScreen(Object screen) {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            Method setScreen = null;
            for (Method method : minecraftClass.getMethods()) {
                if (method.getName().equals("setScreen") && method.getParameterCount() == 1) {
                    setScreen = method;
                    break;
                }
            }
            if (setScreen != null) {
                setScreen.invoke(minecraft, screen);
            }
        } catch (Throwable error) {
            log("Could not return to designer screen", error);
        }
    }

    private static int currentMode() throws Exception {
        Class<?> logicClass = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        return findField(logicClass, "currentMode").getInt(null);
    }

    /**
     * Panel width follows the screen width minus 60, held between 300 and 390; the height is fixed
     * at 118 and the panel is centered. For a 480 by 270 screen, the panel is 390 wide at (45,
     * 76).
     */
    private static int[] importPanel(Object screen) throws Exception {
        int width = intField(screen, "width");
        int height = intField(screen, "height");
        int panelWidth = Math.min(390, Math.max(300, width - 60));
        int panelHeight = 118;
        return new int[] {(width - panelWidth) / 2, (height - panelHeight) / 2, panelWidth, panelHeight};
    }

    /**
     * Two 120-wide buttons with a 12 gap are centered as a pair, 32 above the panel's bottom edge.
     * In the 390-wide panel above, Cancel starts 69 in from the panel's left edge, at y 162.
     */
    private static int[] importCancelBox(Object screen) throws Exception {
        int[] panel = importPanel(screen);
        int gap = 12;
        int buttonWidth = 120;
        int buttonHeight = 20;
        int startX = panel[0] + (panel[2] - (buttonWidth * 2 + gap)) / 2;
        return new int[] {startX, panel[1] + panel[3] - 32, buttonWidth, buttonHeight};
    }

    /**
     * Sits one gap to the right of Cancel on the same row, so both boxes come from one panel
     * calculation and stay in step with the click test.
     */
    private static int[] importConfirmBox(Object screen) throws Exception {
        int[] cancel = importCancelBox(screen);
        return new int[] {cancel[0] + cancel[2] + 12, cancel[1], 120, 20};
    }

    /**
     * Hover uses the screen's last recorded mouse position and only changes the fill shade.
     */
    private static void drawButton(Object screen, Object graphics, int[] box, String label, boolean primary) throws Exception {
        boolean hovered = contains(intField(screen, "lastMouseX"), intField(screen, "lastMouseY"), box);
        int fill = primary ? (hovered ? 0xFF245B9E : 0xFF347BC5) : (hovered ? 0xFF505761 : 0xFF3C424B);
        fill(graphics, box[0], box[1], box[0] + box[2], box[1] + box[3], fill);
        outline(graphics, box[0], box[1], box[2], box[3], 0xFF858B94);
        centeredText(screen, graphics, label, box[0], box[0] + box[2], box[1] + 6, 0xFFFFFFFF);
    }

    // Pushes the pose and moves it forward so the overlay draws above the screen contents
    private static void pushZ(Object graphics) {
        try {
            Object pose = invoke(graphics, "pose");
            invoke(pose, "pushPose");
            // The translate overload is chosen by parameter count and the values are converted to
            // its parameter types. Any failure is ignored, and drawing goes on without the shift.
            for (Method method : pose.getClass().getMethods()) {
                if (method.getName().equals("translate") && method.getParameterCount() == 3) {
                    Class<?>[] types = method.getParameterTypes();
                    method.invoke(pose, number(0.0D, types[0]), number(0.0D, types[1]), number(1000.0D, types[2]));
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void popZ(Object graphics) {
        try {
            Object pose = invoke(graphics, "pose");
            invoke(pose, "popPose");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts the value to float or int to match the reflected parameter type, and leaves it as a
     * boxed double otherwise.
     */
    private static Object number(double value, Class<?> type) {
        if (type == float.class || type == Float.class) {
            return (float) value;
        }
        if (type == int.class || type == Integer.class) {
            return (int) value;
        }
        return value;
    }

    /**
     * Uses the first five-argument fill found on the graphics class, and takes edge positions
     * rather than width and height.
     */
    private static void fill(Object graphics, int left, int top, int right, int bottom, int color) throws Exception {
        Method method = findMethod(graphics.getClass(), "fill", 5);
        method.invoke(graphics, left, top, right, bottom, color);
    }

    /**
     * Draws four one-pixel strips along the inside of the box edges: top, bottom, left and right.
     */
    private static void outline(Object graphics, int x, int y, int width, int height, int color) throws Exception {
        fill(graphics, x, y, x + width, y + 1, color);
        fill(graphics, x, y + height - 1, x + width, y + height, color);
        fill(graphics, x, y, x + 1, y + height, color);
        fill(graphics, x + width - 1, y, x + width, y + height, color);
    }

    /**
     * The offset never goes negative, so text wider than the span starts at the left edge instead
     * of shifting further left.
     */
    private static void centeredText(Object screen, Object graphics, String text, int left, int right, int y, int color) throws Exception {
        drawText(screen, graphics, text, left + Math.max(0, (right - left - textWidth(screen, text)) / 2), y, color);
    }

    /**
     * Falls back to six units per character if the screen's textWidth returns a non-number.
     */
    private static int textWidth(Object screen, String text) throws Exception {
        Method method = findMethod(screen.getClass(), "textWidth", 1);
        Object value = method.invoke(screen, text);
        return value instanceof Number number ? number.intValue() : text.length() * 6;
    }

    /**
     * Draws through the screen's own five-argument text helper, passing the graphics object along.
     */
    private static void drawText(Object screen, Object graphics, String text, int x, int y, int color) throws Exception {
        Method method = findMethod(screen.getClass(), "text", 5);
        method.invoke(screen, graphics, text, x, y, color);
    }

    /**
     * Shows a timed status in the editor overlay; if that cannot be reached, the text goes to
     * standard output instead.
     */
    private static void status(String text, boolean success, long durationMs) {
        try {
            Class<?> overlay = Class.forName("dev.taldefen.client.EditorOverlay");
            Method showStatus = overlay.getDeclaredMethod("showStatus", String.class, boolean.class, long.class);
            showStatus.setAccessible(true);
            showStatus.invoke(null, text, success, durationMs);
        } catch (Throwable ignored) {
            System.out.println("[KRD v1.1] " + text);
        }
    }

    /**
     * Selects the method by name and argument count only, so among same-count overloads, whichever
     * findMethod meets first wins.
     */
    private static Object invoke(Object target, String name, Object... arguments) throws Exception {
        Method method = findMethod(target.getClass(), name, arguments.length);
        return method.invoke(target, arguments);
    }

    /**
     * A null target or any failure, including a missing method, yields null, which callers treat
     * as absent.
     */
    private static Object invokeOptional(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            return invoke(target, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void invokeStaticOptional(Class<?> type, String name, Object argument) {
        try {
            Method method = findMethod(type, name, 1);
            method.invoke(null, argument);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Searches declared methods up the superclass chain first, making them accessible, then the
     * public methods, which include inherited interface methods. Throws when neither search finds
     * a name and count match.
     */
    private static Method findMethod(Class<?> type, String name, int parameters) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameters);
    }

    /**
     * Walks from the class up through its superclasses, so private fields declared on a parent are
     * found too.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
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

    private static void setStaticInt(Class<?> type, String name, int value) throws Exception {
        findField(type, name).setInt(null, value);
    }

    /**
     * A box is {x, y, width, height} and its right and bottom edges are excluded, so a 120-wide
     * box at x 45 accepts x from 45 to 164.
     */
    private static boolean contains(int x, int y, int[] box) {
        return box != null && x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3];
    }

    /**
     * Backslashes are escaped before quotes so that the added backslashes are not doubled, which
     * keeps the id intact inside a single-quoted script string.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Writes the message and the exception to standard error, then the stack trace.
     */
    private static void log(String message, Throwable error) {
        System.err.println("[KRD v1.1] " + message + ": " + error);
        error.printStackTrace();
    }

    /**
     * Holds the mode, the recipe id with its fallback, the nine grid cells, the one-item output
     * stack and the output's original count.
     */
    private record ImportData(int mode, String recipeId, Object[] inputs, Object output, int outputAmount) {
    }
}
