/*
 * Wraps the recipe editor's screen hooks: each event is passed to CustomRecipeEditor unless a
 * right-click removal or the import button handles it first. The import button is drawn and
 * clicked only while customMode is 1. Importing from JEI on the avaritia path reads the recipe
 * context and its slot views by reflection, lays the inputs into a 9x9 array and picks a tier. It
 * then writes those values into CustomRecipeEditor's static fields and calls its private helpers
 * to clear cells outside the tier and reset history. Every access to the editor and to game
 * objects goes by name, so a renamed member raises an exception that the public entry points catch
 * and log, or that helpers turn into null, 0 or false.
 */
package dev.taldefen.client;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RightClickAndImportButton {
    /**
     * Matches namespace:path identifiers such as "minecraft:diamond_block"; only lowercase
     * characters are allowed, so resourceId lowercases its text before matching.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private RightClickAndImportButton() {
    }

    /**
     * The base editor paints first and the button is drawn over it; a drawing failure is logged
     * and never propagates, so the rest of the frame still renders.
     */
    public static void afterRender(Object screen, Object graphics, int mouseX, int mouseY) {
        CustomRecipeEditor.afterRender(screen, graphics, mouseX, mouseY);
        try {
            redrawImportButton(screen, graphics);
        } catch (Throwable t) {
            log("v1.1 import-button draw failed", t);
        }
    }

    /**
     * If a handler returns true, the base editor never sees that click; if one throws, the
     * exception is logged and the click still falls through to the base editor.
     */
    public static boolean mouseClicked(Object screen, double mouseX, double mouseY, int button) {
        try {
            if (button == 1 && handleRightClick(screen, mouseX, mouseY)) return true;
            if (button == 0 && handleImportButton(screen, mouseX, mouseY)) return true;
        } catch (Throwable t) {
            log("v1.1 mouse click failed", t);
        }
        return CustomRecipeEditor.mouseClicked(screen, mouseX, mouseY, button);
    }

    public static boolean mouseReleased(Object screen, double mouseX, double mouseY, int button) {
        return CustomRecipeEditor.mouseReleased(screen, mouseX, mouseY, button);
    }

    public static boolean mouseScrolled(Object screen, double mouseX, double mouseY, double scrollX, double scrollY) {
        return CustomRecipeEditor.mouseScrolled(screen, mouseX, mouseY, scrollX, scrollY);
    }

    public static boolean keyPressed(Object screen, int key, int scan, int modifiers) {
        return CustomRecipeEditor.keyPressed(screen, key, scan, modifiers);
    }

    public static boolean charTyped(Object screen, char ch, int modifiers) {
        return CustomRecipeEditor.charTyped(screen, ch, modifiers);
    }

    /**
     * Returns null on success or when nothing was done, otherwise a message for the user. Contexts
     * that do not look like avaritia recipes, while customMode is not 1, go entirely to the base
     * importer.
     */
    public static String importFromJei(Object ctx, Object displayed, boolean doTransfer) {
        try {
            if (!looksLikeAvaritia(ctx) && customMode() != 1) {
                return CustomRecipeEditor.importFromJei(ctx, displayed, doTransfer);
            }
            // On this path only transferring imports do anything. Other calls return null without
            // touching the designer.
            if (!doTransfer) return null;

            // Let the base importer try first; if it did not store a Re:Avaritia recipe,
            // read the JEI layout here and apply it ourselves.
            String baseResult = CustomRecipeEditor.importFromJei(ctx, displayed, true);
            // The base importer counts as having done the job when the avaritia original id and
            // output fields are both set afterwards.
            if (hasImportedAvaritiaRecipe()) return baseResult;

            // A null result or an empty output means nothing usable was read, and the base
            // importer's message is preferred if it gave one.
            ImportData data = readImport(ctx, displayed);
            if (data == null || isEmptyStack(data.output)) {
                return baseResult != null ? baseResult : "Could not read this Re:Avaritia recipe";
            }
            applyImport(data);
            return null;
        } catch (Throwable t) {
            log("v1.1 Re:Avaritia JEI import failed", t);
            return "Could not import this Re:Avaritia recipe";
        }
    }

    /**
     * Mode 0 disables right-click removal. A right-click over any cell of the active grid is
     * consumed even when that cell is empty, so the base editor never receives it; history is
     * pushed only when something was actually removed.
     */
    private static boolean handleRightClick(Object screen, double mouseX, double mouseY) throws Exception {
        if (customMode() == 0) return false;
        Object g = invokePrivate("geometry", screen);
        int grid = ((Number) invokePrivate("activeGridSize")).intValue();
        int index = slotAt(g, mouseX, mouseY, grid);
        if (index >= 0) {
            Object[] inputs = (Object[]) invokePrivate("currentInputs");
            if (index < inputs.length && !isEmptyStack(inputs[index])) {
                // Writes null straight into the array that currentInputs returned; no setter is
                // called.
                inputs[index] = null;
                invokePrivate("pushCurrentHistory");
                status("Ingredient removed");
            }
            return true;
        }
        // The output slot is a square of outputSize pixels at outputX, outputY.
        int outputX = intField(g, "outputX");
        int outputY = intField(g, "outputY");
        int outputSize = intField(g, "outputSize");
        if (contains(mouseX, mouseY, outputX, outputY, outputSize, outputSize)) {
            if (!isEmptyStack(invokePrivate("currentOutput"))) {
                invokePrivate("setCurrentOutput", new Class<?>[]{Object.class}, new Object[]{null});
                invokePrivate("pushCurrentHistory");
                status("Output removed");
            }
            return true;
        }
        return false;
    }

    /**
     * The button rectangle must match redrawImportButton: with outerX 100, outerY 50 and outerH
     * 200 it spans x 108..187 and y 223..242. Clicking it only shows a hint; the real import
     * arrives through importFromJei.
     */
    private static boolean handleImportButton(Object screen, double mouseX, double mouseY) throws Exception {
        if (customMode() != 1) return false;
        int x = intField(screen, "outerX") + 8;
        int y = intField(screen, "outerY") + intField(screen, "outerH") - 27;
        int size = 20;
        int width = 80;
        if (contains(mouseX, mouseY, x, y, width, size)) {
            status("Open a Re:Avaritia recipe in JEI and press +");
            return true;
        }
        return false;
    }

    private static void redrawImportButton(Object screen, Object graphics) throws Exception {
        if (customMode() != 1) return;
        int x = intField(screen, "outerX") + 8;
        int y = intField(screen, "outerY") + intField(screen, "outerH") - 27;
        int size = 20;
        int width = 80;
        // Both calls use exact parameter types, so a signature change in the editor throws
        // NoSuchMethodException, and afterRender logs it.
        invokePrivate("previewButton", new Class<?>[]{Object.class, Object.class, int.class, int.class, int.class, int.class, boolean.class},
                new Object[]{screen, graphics, x, y, width, size, true});
        // 0xFFFFFFFF is opaque white in ARGB; the label is inset 9 pixels right and 7 down inside
        // the button.
        invokePrivate("text", new Class<?>[]{Object.class, Object.class, String.class, int.class, int.class, int.class},
                new Object[]{screen, graphics, "JEI + Import", x + 9, y + 7, 0xFFFFFFFF});
    }

    /**
     * Builds the import from JEI's displayed slots first and the recipe object second, returning
     * null when no non-empty output can be found.
     */
    private static ImportData readImport(Object ctx, Object displayed) throws Exception {
        Object recipe = unwrap(ctx);
        String recipeId = findRecipeId(ctx, recipe);
        String typeText = (describe(ctx) + " " + describe(recipe)).toLowerCase(Locale.ROOT);

        Object jeiOutput = null;
        List<Object> jeiInputs = new ArrayList<>();
        // Every slot whose role contains INPUT is kept, empty ones included, so slot order still
        // maps to grid position; only the first non-empty output slot is taken.
        for (Object view : asList(invokeOptional(displayed, "getSlotViews"))) {
            String role = String.valueOf(invokeOptional(view, "getRole")).toUpperCase(Locale.ROOT);
            Object stack = displayedStack(view);
            if (role.contains("INPUT")) {
                jeiInputs.add(copyStack(stack));
            } else if (role.contains("OUTPUT") && jeiOutput == null && !isEmptyStack(stack)) {
                jeiOutput = copyStack(stack);
            }
        }
        // Used only when no input slots were shown: each recipe ingredient contributes its first
        // candidate stack.
        if (jeiInputs.isEmpty()) {
            for (Object ingredient : asList(invokeOptional(recipe, "getIngredients"))) {
                jeiInputs.add(copyStack(firstIngredientStack(ingredient)));
            }
        }
        Object output = !isEmptyStack(jeiOutput) ? jeiOutput : copyStack(readOutput(recipe));
        if (isEmptyStack(output)) return null;

        // Each name is tried as a zero-argument method and then as a field, so the width and
        // height can come from either form.
        int rawWidth = positiveInt(recipe, "getWidth", "width", "getRecipeWidth", "recipeWidth", "getPatternWidth");
        int rawHeight = positiveInt(recipe, "getHeight", "height", "getRecipeHeight", "recipeHeight", "getPatternHeight");
        int tier = detectTier(typeText, rawWidth, rawHeight, jeiInputs.size());
        // Sizes missing or above 9 fall back to the tier's square: tier 1 gives 3, tier 2 gives 5,
        // tier 4 gives 9.
        int fallbackDim = tier * 2 + 1;
        int width = rawWidth > 0 && rawWidth <= 9 ? rawWidth : fallbackDim;
        int height = rawHeight > 0 && rawHeight <= 9 ? rawHeight : fallbackDim;

        // The editor grid is always 9 wide, so row y, column x sits at y*9+x. With width 3, input
        // 4 lands at x 1, y 1, which is index 10.
        Object[] inputs = new Object[81];
        // Inputs beyond width*height are dropped, and so are any that would fall outside the 9x9
        // grid.
        int max = Math.min(jeiInputs.size(), width * height);
        for (int i = 0; i < max; i++) {
            int x = i % width;
            int y = i / width;
            if (x < 9 && y < 9) inputs[y * 9 + x] = copyStack(jeiInputs.get(i));
        }
        // The stack's count becomes the separate amount, at least 1, and the stored output keeps a
        // count of 1, so a 4-item result is stored as one item with amount 4.
        int amount = Math.max(1, stackCount(output));
        setStackCount(output, 1);
        if (recipeId == null || recipeId.isBlank()) recipeId = "kubejs:imported_avaritia_recipe";
        return new ImportData(recipeId, inputs, output, amount, tier);
    }

    /**
     * Overwrites the editor's avaritia state field by field; the inputs array is filled in place,
     * so it must hold at least 81 slots.
     */
    private static void applyImport(ImportData data) throws Exception {
        Field inputsField = staticField(CustomRecipeEditor.class, "AVARITIA_INPUTS");
        Object[] inputs = (Object[]) inputsField.get(null);
        for (int i = 0; i < 81; i++) inputs[i] = copyStack(data.inputs[i]);

        setStatic(CustomRecipeEditor.class, "avaritiaOutput", copyStack(data.output));
        setStaticInt(CustomRecipeEditor.class, "avaritiaOutputAmount", data.amount);
        setStaticInt(CustomRecipeEditor.class, "avaritiaTier", data.tier);
        setStatic(CustomRecipeEditor.class, "avaritiaRecipeId", data.recipeId);
        // The original id equals the new id and removeOriginal is false, so the imported recipe is
        // added without marking the source for removal.
        setStatic(CustomRecipeEditor.class, "avaritiaOriginalId", data.recipeId);
        setStaticBoolean(CustomRecipeEditor.class, "avaritiaRemoveOriginal", false);
        setStaticInt(CustomRecipeEditor.class, "customMode", 1);
        setStaticBoolean(CustomRecipeEditor.class, "recipeIdFocused", false);
        setStaticBoolean(CustomRecipeEditor.class, "amountFocused", false);
        // Cursor and anchor at the id's length put the caret at the end with no selection.
        setStaticInt(CustomRecipeEditor.class, "recipeIdCursor", data.recipeId.length());
        setStaticInt(CustomRecipeEditor.class, "recipeIdAnchor", data.recipeId.length());

        // Runs only after the tier and inputs are written, then history restarts from the imported
        // state.
        invokePrivate("clearOutsideActiveTier");
        invokePrivate("resetCurrentHistory");
        status("Imported " + tierName(data.tier) + " Re:Avaritia recipe");
    }

    /**
     * A missing field or any reflective error counts as "not imported", so importFromJei goes on
     * to read the recipe itself.
     */
    private static boolean hasImportedAvaritiaRecipe() {
        try {
            Object originalId = staticField(CustomRecipeEditor.class, "avaritiaOriginalId").get(null);
            Object output = staticField(CustomRecipeEditor.class, "avaritiaOutput").get(null);
            // An id whose text is the word "null", or blank, is treated as unset.
            return originalId != null && !String.valueOf(originalId).equals("null") && !String.valueOf(originalId).isBlank() && !isEmptyStack(output);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Keywords in the type text win over size, checked in this order, so text with both "nether"
     * and "extreme" gives tier 2. Without a keyword the larger dimension decides: 5 by 3 gives
     * tier 2.
     */
    private static int detectTier(String type, int width, int height, int nonEmpty) {
        if (type.contains("sculk") || type.contains("skulk")) return 1;
        if (type.contains("nether")) return 2;
        if (type.contains("ender") || type.contains("end_craft") || type.contains("end table") || type.contains("end_table")) return 3;
        if (type.contains("extreme")) return 4;

        int dim = Math.max(width, height);
        // With no known size the input count picks a square: 30 inputs reach the 25 step and give
        // dim 5, which is tier 2.
        if (dim <= 0) {
            if (nonEmpty >= 81) dim = 9;
            else if (nonEmpty >= 49) dim = 7;
            else if (nonEmpty >= 25) dim = 5;
            else dim = 3;
        }
        if (dim <= 3) return 1;
        if (dim <= 5) return 2;
        if (dim <= 7) return 3;
        return 4;
    }

    /**
     * Any tier other than 1 to 3 is named Extreme.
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
     * Checks both the class name and the text form of the context.
     */
    private static boolean looksLikeAvaritia(Object ctx) {
        String text = describe(ctx).toLowerCase(Locale.ROOT);
        return text.contains("avaritia") || text.contains("extreme_craft");
    }

    /**
     * Tries the displayed item stack, then the displayed ingredient, then each candidate
     * ingredient; returns null when all are empty.
     */
    private static Object displayedStack(Object view) {
        Object stack = optionalValue(invokeOptional(view, "getDisplayedItemStack"));
        if (!isEmptyStack(stack)) return stack;
        stack = optionalValue(invokeOptional(view, "getDisplayedIngredient"));
        if (!isEmptyStack(stack)) return stack;
        for (Object ingredient : asList(invokeOptional(view, "getAllIngredients"))) {
            stack = optionalValue(ingredient);
            if (!isEmptyStack(stack)) return stack;
        }
        return null;
    }

    /**
     * Method names are tried in this order and the first non-empty value wins.
     */
    private static Object readOutput(Object recipe) {
        for (String method : new String[]{"getResultItem", "getOutput", "getResult", "result", "output"}) {
            Object value = optionalValue(invokeOptional(recipe, method));
            if (!isEmptyStack(value)) return value;
        }
        return null;
    }

    /**
     * An array from getItems yields its element 0 even if that stack is empty; other collections
     * yield their first non-empty entry, and otherwise the ingredient is read like a slot view.
     */
    private static Object firstIngredientStack(Object ingredient) {
        if (ingredient == null) return null;
        Object items = invokeOptional(ingredient, "getItems");
        if (items != null && items.getClass().isArray() && Array.getLength(items) > 0) {
            return Array.get(items, 0);
        }
        for (Object value : asList(items)) {
            if (!isEmptyStack(value)) return value;
        }
        return displayedStack(ingredient);
    }

    /**
     * Values of zero or below are skipped, so 0 means no name gave a positive number.
     */
    private static int positiveInt(Object target, String... methods) {
        if (target == null) return 0;
        for (String method : methods) {
            Object value = invokeOptional(target, method);
            if (value instanceof Number n && n.intValue() > 0) return n.intValue();
            try {
                Field field = findField(target.getClass(), method);
                value = field.get(target);
                if (value instanceof Number n && n.intValue() > 0) return n.intValue();
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    /**
     * The context is searched before the recipe; for each, the accessor names come first and then
     * the object's own text form.
     */
    private static String findRecipeId(Object ctx, Object recipe) {
        for (Object target : new Object[]{ctx, recipe}) {
            if (target == null) continue;
            for (String method : new String[]{"id", "getId", "recipeId", "getRecipeId", "location", "getLocation"}) {
                String id = resourceId(optionalValue(invokeOptional(target, method)));
                if (id != null) return id;
            }
            String id = resourceId(target);
            if (id != null) return id;
        }
        return null;
    }

    private static String resourceId(Object value) {
        if (value == null) return null;
        String text = String.valueOf(value).toLowerCase(Locale.ROOT);
        Matcher matcher = RESOURCE_ID.matcher(text);
        while (matcher.find()) {
            String candidate = matcher.group();
            // Matches that begin with "java:" or "class:" are skipped and the search goes on to
            // the next match.
            if (candidate.startsWith("java:") || candidate.startsWith("class:")) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Returns a 9-stride grid index or -1. With gridX 10, slot 18, gap 2, the cell is 20: mouse x
     * 55 gives offset 45, column 2, inside; mouse x 48 gives offset 38, and 38%20 is 18, which is
     * in the gap.
     */
    private static int slotAt(Object g, double mouseX, double mouseY, int grid) throws Exception {
        int gx = intField(g, "gridX");
        int gy = intField(g, "gridY");
        int slot = intField(g, "slot");
        int gap = intField(g, "gap");
        int x = (int) Math.floor(mouseX) - gx;
        int y = (int) Math.floor(mouseY) - gy;
        // Needed because integer division truncates toward zero, so an offset of -5 would
        // otherwise give column 0.
        if (x < 0 || y < 0) return -1;
        int cell = slot + gap;
        int col = x / cell;
        int row = y / cell;
        if (col < 0 || row < 0 || col >= grid || row >= grid) return -1;
        if (x % cell >= slot || y % cell >= slot) return -1;
        return row * 9 + col;
    }

    /**
     * Half-open: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean contains(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    /**
     * Read on every call, so a mode change made by the editor takes effect at once.
     */
    private static int customMode() throws Exception {
        return staticField(CustomRecipeEditor.class, "customMode").getInt(null);
    }

    private static void status(String value) {
        try {
            invokePrivate("status", new Class<?>[]{String.class}, new Object[]{value});
        } catch (Throwable ignored) {
            // Used when the editor's status method cannot be called.
            System.out.println("[KRD v1.1] " + value);
        }
    }

    /**
     * Prefers the editor's own copyStack, then the stack's copy(); if both fail the same object is
     * returned, shared with the caller.
     */
    private static Object copyStack(Object stack) {
        if (stack == null) return null;
        try {
            return invokePrivate("copyStack", new Class<?>[]{Object.class}, new Object[]{stack});
        } catch (Throwable ignored) {
            Object copy = invokeOptional(stack, "copy");
            return copy == null ? stack : copy;
        }
    }

    /**
     * Unwraps Optional first; an object without an isEmpty that returns true counts as non-empty.
     */
    private static boolean isEmptyStack(Object stack) {
        if (stack == null) return true;
        stack = optionalValue(stack);
        if (stack == null) return true;
        Object value = invokeOptional(stack, "isEmpty");
        return value instanceof Boolean b && b;
    }

    /**
     * Defaults to 1 when getCount is missing or not a number.
     */
    private static int stackCount(Object stack) {
        Object count = invokeOptional(stack, "getCount");
        return count instanceof Number n ? n.intValue() : 1;
    }

    private static void setStackCount(Object stack, int count) {
        if (stack == null) return;
        try {
            Method method = findMethod(stack.getClass(), "setCount", 1);
            method.invoke(stack, count);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Follows value() or getRecipe() through at most 4 wrappers, stopping when either gives null
     * or the same object.
     */
    private static Object unwrap(Object ctx) {
        Object value = optionalValue(ctx);
        for (int i = 0; i < 4 && value != null; i++) {
            Object inner = optionalValue(invokeOptional(value, "value"));
            if (inner == null || inner == value) inner = optionalValue(invokeOptional(value, "getRecipe"));
            if (inner == null || inner == value) break;
            value = inner;
        }
        return value;
    }

    private static Object optionalValue(Object value) {
        if (value instanceof Optional<?> optional) return optional.orElse(null);
        return value;
    }

    /**
     * Lists are copied, iterables and arrays are collected, and any other single value becomes a
     * one-element list.
     */
    private static List<Object> asList(Object value) {
        value = optionalValue(value);
        if (value == null) return Collections.emptyList();
        if (value instanceof List<?> list) return new ArrayList<>(list);
        if (value instanceof Iterable<?> iterable) {
            List<Object> out = new ArrayList<>();
            for (Object item : iterable) out.add(item);
            return out;
        }
        if (value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) out.add(Array.get(value, i));
            return out;
        }
        return Collections.singletonList(value);
    }

    private static String describe(Object value) {
        return value == null ? "" : value.getClass().getName() + " " + value;
    }

    /**
     * Zero-argument calls only; a missing method or an exception thrown inside it both give null.
     */
    private static Object invokeOptional(Object target, String name) {
        if (target == null) return null;
        try {
            Method method = findMethod(target.getClass(), name, 0);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Declared methods up the superclass chain are searched first, so private ones are found;
     * public methods, interface defaults included, come second. The first name and arity match
     * wins, whatever the parameter types.
     */
    private static Method findMethod(Class<?> type, String name, int parameters) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Walks superclasses so inherited private fields are found.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Does not check that the field is static; a field with this name on an instance would fail
     * when read with a null target.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        return findField(type, name);
    }

    private static int intField(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        return field.getInt(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = staticField(type, name);
        field.set(null, value);
    }

    private static void setStaticInt(Class<?> type, String name, int value) throws Exception {
        Field field = staticField(type, name);
        field.setInt(null, value);
    }

    private static void setStaticBoolean(Class<?> type, String name, boolean value) throws Exception {
        Field field = staticField(type, name);
        field.setBoolean(null, value);
    }

    private static Object invokePrivate(String name, Object... args) throws Exception {
        // The first static method on CustomRecipeEditor with this name and argument count is invoked.
        // Parameter types play no part in the match.
        for (Method method : CustomRecipeEditor.class.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            return method.invoke(null, args);
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Requires an exact signature, unlike the arity-only overload above.
     */
    private static Object invokePrivate(String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = CustomRecipeEditor.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static void log(String message, Throwable t) {
        System.err.println("[KRD v1.1] " + message + ": " + t);
        t.printStackTrace(System.err);
    }

    /**
     * inputs holds 81 row-major cells, output has a count of 1, and amount carries the result's
     * original count.
     */
    private record ImportData(String recipeId, Object[] inputs, Object output, int amount, int tier) {
    }
}
