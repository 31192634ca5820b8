/*
 * Layers reload handling and an importer for tiered extreme-crafting recipes over the
 * RightClickAndImportButton screen hooks, and passes every other event straight to them. Reload
 * clicks and keys go to ExportRouting first, and the wrapped hooks only see events it does not
 * consume. The import reads the recipe viewer's slot views and the underlying recipe object purely
 * by reflective name probing, picks a tier and grid size, and centres the inputs in an 81-cell
 * row-major grid. It then writes the result into static fields of CustomRecipeEditor and calls its
 * private helpers in a fixed order. That class is the only shared state, so any field or method it
 * renames fails at runtime.
 */
package dev.taldefen.client;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Screen hooks that add reload handling and reflection-based Re:Avaritia JEI import on top of RightClickAndImportButton.
 */
public final class ReloadAndAvaritiaImport {
    /**
     * Every static read, static write and private call made here targets this class by name.
     * getStatic, setStatic and invokePrivate throw when a name is missing. importFromJei catches
     * those errors and reports them as a failed import.
     */
    private static final Class<?> CORE = CustomRecipeEditor.class;

    private ReloadAndAvaritiaImport() {}

    /**
     * RightClickAndImportButton draws first; status and reload overlay are then drawn on top, each in its
     * own try so one failure does not skip the other.
     */
    public static void afterRender(Object screen, Object graphics, int mouseX, int mouseY) {
        RightClickAndImportButton.afterRender(screen, graphics, mouseX, mouseY);
        try {
            // geometry is looked up again on every frame and handed straight to drawStatus, so the
            // status line follows the current layout. A missing method throws
            // NoSuchMethodException, which the catch turns into a log line.
            Object geo = invokePrivate(CORE, "geometry", screen);
            invokePrivate(CORE, "drawStatus", screen, graphics, geo);
        } catch (Throwable t) {
            log("v1.1 status redraw failed", t);
        }
        // This has its own try so a status failure above cannot stop the reload overlay from
        // drawing.
        try { ExportRouting.drawReload(screen, graphics); } catch (Throwable t) { log("v1.1 reload overlay redraw failed", t); }
    }

    public static boolean mouseClicked(Object screen, double mouseX, double mouseY, int button) {
        // A click used by the reload handler never reaches RightClickAndImportButton; if the handler
        // throws, the click is still passed on.
        try { if (ExportRouting.handleReloadClick(screen, mouseX, mouseY, button)) return true; } catch (Throwable t) { log("v1.1 reload click handling failed", t); }
        return RightClickAndImportButton.mouseClicked(screen, mouseX, mouseY, button);
    }

    /**
     * Release, scroll and typed-character events have no reload behaviour and are passed on
     * unchanged.
     */
    public static boolean mouseReleased(Object screen, double mouseX, double mouseY, int button) {
        return RightClickAndImportButton.mouseReleased(screen, mouseX, mouseY, button);
    }

    public static boolean mouseScrolled(Object screen, double mouseX, double mouseY, double deltaX, double deltaY) {
        return RightClickAndImportButton.mouseScrolled(screen, mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Works like mouseClicked: a key the reload handler consumes stops here, and one it fails on
     * still reaches the wrapped handler.
     */
    public static boolean keyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        try { if (ExportRouting.handleReloadKey(screen, keyCode, scanCode, modifiers)) return true; } catch (Throwable t) { log("v1.1 reload key handling failed", t); }
        return RightClickAndImportButton.keyPressed(screen, keyCode, scanCode, modifiers);
    }

    public static boolean charTyped(Object screen, char codePoint, int modifiers) {
        return RightClickAndImportButton.charTyped(screen, codePoint, modifiers);
    }

    /**
     * Returns null on success and an error message otherwise. Recipes outside the extreme-crafting
     * context go wholly to the wrapped importer. With doTransfer false nothing is read and null is
     * returned, the same value as success.
     */
    public static String importFromJei(Object recipeLayout, Object ingredients, boolean doTransfer) {
        try {
            if (!isAvaritiaContext(recipeLayout)) return RightClickAndImportButton.importFromJei(recipeLayout, ingredients, doTransfer);
            if (!doTransfer) return null;
            ImportData data = readAvaritiaImport(recipeLayout, ingredients);
            // A missing output only returns a message. The no-ingredients case below also writes a
            // status line.
            if (data == null || isEmptyStack(data.output)) return "Could not read this Re:Avaritia recipe";
            if (data.nonEmptyInputs <= 0) {
                setStatus("Import failed: no ingredients were found");
                return "Could not read the Re:Avaritia ingredients";
            }
            applyAvaritiaImport(data);
            return null;
        } catch (Throwable t) {
            log("v1.1 Re:Avaritia JEI import failed", t);
            setStatus("Import failed");
            return "Could not import this Re:Avaritia recipe";
        }
    }

    /**
     * If customMode is 1 the editor already shows the extreme grid, and that is enough whatever
     * the recipe is. An error reading the field is ignored, and the check falls back to a keyword
     * search of the layout's class name and string forms.
     */
    private static boolean isAvaritiaContext(Object recipeLayout) {
        try { if (getStaticInt(CORE, "customMode") == 1) return true; } catch (Throwable ignored) {}
        String text = diagnosticText(recipeLayout).toLowerCase(Locale.ROOT);
        return text.contains("avaritia") || text.contains("extreme_craft") || text.contains("extreme craft");
    }

    private static ImportData readAvaritiaImport(Object recipeLayout, Object ingredients) throws Exception {
        Object recipe = unwrapRecipe(recipeLayout);
        List<Object> inputSlots = new ArrayList<Object>();
        Object outputStack = null;
        for (Object view : readSlotViews(ingredients)) {
            // String.valueOf turns a missing role into "null", which matches neither role, so that
            // view is skipped. Input entries are added even when empty, as null through copyStack,
            // so slot positions stay aligned. Only the first non-empty output is kept.
            String role = String.valueOf(invokeOptional(view, "getRole")).toUpperCase(Locale.ROOT);
            Object stack = displayedStack(view);
            if (role.contains("INPUT")) inputSlots.add(copyStack(stack));
            else if (role.contains("OUTPUT") && isEmptyStack(outputStack) && !isEmptyStack(stack)) outputStack = copyStack(stack);
        }

        // Each recipe ingredient becomes its first concrete stack or null, keeping the same
        // position.
        List<Object> recipeInputs = readRecipeIngredients(recipe);
        int recipeWidth = positiveInt(recipe, "getWidth", "width", "getRecipeWidth", "recipeWidth", "getPatternWidth");
        int recipeHeight = positiveInt(recipe, "getHeight", "height", "getRecipeHeight", "recipeHeight", "getPatternHeight");
        // The pattern object is only a fallback for dimensions the recipe itself does not give.
        Object pattern = firstNonNull(invokeOptional(recipe, "getPattern"), invokeOptional(recipe, "pattern"), readFieldOptional(recipe, "pattern"), readFieldOptional(recipe, "shape"));
        if (recipeWidth <= 0 && pattern != null) recipeWidth = positiveInt(pattern, "getWidth", "width", "getRecipeWidth", "recipeWidth");
        if (recipeHeight <= 0 && pattern != null) recipeHeight = positiveInt(pattern, "getHeight", "height", "getRecipeHeight", "recipeHeight");

        // The displayed output wins; the recipe's own result is read only when the slots showed
        // none.
        if (isEmptyStack(outputStack)) outputStack = readOutput(recipe);
        if (isEmptyStack(outputStack)) return null;

        int display = countNonEmpty(inputSlots);
        int recipeCount = countNonEmpty(recipeInputs);
        List<Object> source;
        // Display slots are preferred when at least one is filled and there are at least as many
        // of them as recipe ingredients, or when the recipe gives no stacks. For example, 81
        // display slots against 49 ingredients uses the display.
        if (display > 0 && (inputSlots.size() >= recipeInputs.size() || recipeCount == 0)) source = inputSlots;
        else source = recipeInputs;

        String detectionText = diagnosticText(recipeLayout) + " " + diagnosticText(recipe) + " " + diagnosticText(ingredients);
        int tier = detectTier(detectionText, Math.max(inputSlots.size(), recipeInputs.size()), recipeWidth, recipeHeight);
        // The active square is 2*tier+1 cells wide, so tiers 1 to 4 give 3, 5, 7 and 9.
        int maxSize = tier * 2 + 1;
        int width = recipeWidth;
        int height = recipeHeight;
        // A perfect-square slot count decides the shape over any reported recipe dimensions.
        if (source == inputSlots) {
            int square = exactSquare(source.size());
            if (square > 0) { width = square; height = square; }
            else if (source.size() == maxSize * maxSize) { width = maxSize; height = maxSize; }
        }
        // This fallback runs when the dimensions are missing or need more cells than the source
        // has. For example, 10 entries is not a square: width = min(maxSize, ceil(sqrt 10)) = 4
        // and height = ceil(10/4) = 3, given maxSize 5 or more.
        if (width <= 0 || height <= 0 || width * height > source.size()) {
            int square = exactSquare(source.size());
            if (square > 0) { width = square; height = square; }
            else {
                width = Math.min(maxSize, Math.max(1, (int) Math.ceil(Math.sqrt(Math.max(1, source.size())))));
                height = Math.min(maxSize, Math.max(1, (int) Math.ceil(source.size() / (double) width)));
            }
        }
        // The grid is 9 wide, so both sides are limited to 1..9 before any index is computed.
        width = clamp(width, 1, 9);
        height = clamp(height, 1, 9);

        // 9x9 grid, recipe centred inside the active tier area
        Object[] inputs = new Object[81];
        // Offsets centre the shape in the active square. With maxSize 9 and a 3x3 recipe they are
        // (9-3)/2 = 3. Source index 4 (x 1, y 1) then lands at x 4, y 4, which is cell 4*9+4 = 40.
        int offsetX = Math.max(0, (maxSize - width) / 2);
        int offsetY = Math.max(0, (maxSize - height) / 2);
        int cells = Math.min(source.size(), width * height);
        for (int i = 0; i < cells; i++) {
            int sourceX = i % width;
            int sourceY = i / width;
            int x = sourceX + offsetX;
            int y = sourceY + offsetY;
            // The row stride is always 9, whatever the tier. Cells falling outside the active
            // square are dropped, which happens when the reported dimensions are larger than the
            // tier.
            if (x >= 0 && x < maxSize && y >= 0 && y < maxSize) inputs[y * 9 + x] = copyStack(source.get(i));
        }
        int imported = countNonEmpty(inputs);
        // This second pass runs only when the recipe ingredients placed nothing but the display
        // had stacks. It re-lays the display slots, using their square side or else maxSize as the
        // row width. For example, 12 slots at maxSize 5 gives width 5, height 3, offsetX 0 and
        // offsetY 1.
        if (imported <= 0 && display > 0 && source != inputSlots) {
            Arrays.fill(inputs, null);
            int displayWidth = exactSquare(inputSlots.size());
            if (displayWidth <= 0) displayWidth = maxSize;
            int displayHeight = Math.max(1, (int) Math.ceil(inputSlots.size() / (double) displayWidth));
            offsetX = Math.max(0, (maxSize - displayWidth) / 2);
            offsetY = Math.max(0, (maxSize - displayHeight) / 2);
            for (int i = 0; i < inputSlots.size() && i < displayWidth * displayHeight; i++) {
                int x = i % displayWidth + offsetX;
                int y = i / displayWidth + offsetY;
                if (x < maxSize && y < maxSize) inputs[y * 9 + x] = copyStack(inputSlots.get(i));
            }
            imported = countNonEmpty(inputs);
        }

        // The output count moves into amount, at least 1, and the stored copy is reset to 1. An
        // output of 4 gives amount 4 and a stored stack of 1.
        int amount = Math.max(1, stackCount(outputStack));
        Object storedOutput = copyStack(outputStack);
        setStackCount(storedOutput, 1);
        String id = findRecipeId(recipeLayout, recipe);
        if (id == null || id.isBlank()) id = "kubejs:imported_avaritia_recipe";
        return new ImportData(id, inputs, storedOutput, amount, tier, imported);
    }

    /**
     * Two accessor methods are tried, then two fields. asList turns a lone non-collection result
     * into a one-element list.
     */
    private static List<Object> readSlotViews(Object ingredients) {
        if (ingredients == null) return List.of();
        Object slots = firstNonNull(invokeOptional(ingredients, "getSlotViews"), invokeOptional(ingredients, "getSlots"), readFieldOptional(ingredients, "slotViews"), readFieldOptional(ingredients, "slots"));
        return asList(slots);
    }

    /**
     * The displayed ingredient is tried before the full ingredient list. One identity guard is
     * shared by both searches, so an object already visited in the first is skipped in the second.
     */
    private static Object displayedStack(Object view) {
        if (view == null) return null;
        Set<Object> guard = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        Object direct = firstStack(firstNonNull(invokeOptional(view, "getDisplayedIngredient"), invokeOptional(view, "getDisplayedItemStack"), invokeOptional(view, "getDisplayedStack")), guard, 0);
        if (!isEmptyStack(direct)) return direct;
        return firstStack(firstNonNull(invokeOptional(view, "getAllIngredients"), invokeOptional(view, "getIngredients"), invokeOptional(view, "getItemStacks")), guard, 0);
    }

    private static List<Object> readRecipeIngredients(Object recipe) {
        Object ingredients = firstNonNull(invokeOptional(recipe, "getIngredients"), invokeOptional(recipe, "ingredients"), readFieldOptional(recipe, "ingredients"));
        List<Object> values = asList(ingredients);
        List<Object> result = new ArrayList<Object>(values.size());
        // Each ingredient gets a fresh guard, so an object shared by two ingredients is still
        // resolved for both.
        for (Object ingredient : values) result.add(copyStack(firstStack(ingredient, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()), 0)));
        return result;
    }

    /**
     * The names are tried in order, each as a method and then as a field, and the first non-empty
     * stack is returned as a copy.
     */
    private static Object readOutput(Object recipe) {
        String[] names = {"getResultItem", "getOutput", "getResult", "getRecipeOutput", "result", "output", "getResultStack"};
        for (String name : names) {
            Object raw = firstNonNull(invokeOptional(recipe, name), readFieldOptional(recipe, name));
            Object stack = firstStack(raw, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()), 0);
            if (!isEmptyStack(stack)) return copyStack(stack);
        }
        return null;
    }

    /**
     * Depth-first search for the first non-empty stack, giving up below depth 8. Optionals are
     * unwrapped first. Non-simple objects go into an identity set, so anything seen before, cyclic
     * or not, yields null the second time. Order of checks: stack, stream, iterable, iterator,
     * array, named accessors, named fields.
     */
    private static Object firstStack(Object value, Set<Object> guard, int depth) {
        Object root = optionalValue(value);
        if (root == null || depth > 8) return null;
        if (!isSimple(root)) {
            if (!guard.add(root)) return null;
        }
        if (looksLikeItemStack(root)) return isEmptyStack(root) ? null : root;
        if (root instanceof Stream<?> stream) {
            // try-with-resources closes the stream even when a match returns early.
            try (Stream<?> ignored = stream) {
                Iterator<?> iterator = stream.iterator();
                while (iterator.hasNext()) {
                    Object found = firstStack(iterator.next(), guard, depth + 1);
                    if (!isEmptyStack(found)) return found;
                }
            }
            return null;
        }
        if (root instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                Object found = firstStack(child, guard, depth + 1);
                if (!isEmptyStack(found)) return found;
            }
            return null;
        }
        // Iterators are used up by the search and cannot be read again afterwards.
        if (root instanceof Iterator<?> iterator) {
            while (iterator.hasNext()) {
                Object found = firstStack(iterator.next(), guard, depth + 1);
                if (!isEmptyStack(found)) return found;
            }
            return null;
        }
        if (root.getClass().isArray()) {
            int length = Array.getLength(root);
            for (int i = 0; i < length; i++) {
                Object found = firstStack(Array.get(root, i), guard, depth + 1);
                if (!isEmptyStack(found)) return found;
            }
            return null;
        }
        String[] methods = {"getIngredient", "ingredient", "getItemStack", "getStack", "stack", "getDisplayedIngredient", "getDisplayedItemStack", "getItems", "items", "getValues", "values", "getAllIngredients", "getIngredients", "getStacks"};
        for (String method : methods) {
            Object found = invokeOptional(root, method);
            // A result identical to the object itself is skipped. Simple values never enter the
            // guard, so the guard would not catch such a self-reference.
            if (found != null && found != root) {
                Object stack = firstStack(found, guard, depth + 1);
                if (!isEmptyStack(stack)) return stack;
            }
        }
        String[] fields = {"ingredient", "itemStack", "stack", "items", "values", "ingredients"};
        for (String field : fields) {
            Object found = readFieldOptional(root, field);
            if (found != null && found != root) {
                Object stack = firstStack(found, guard, depth + 1);
                if (!isEmptyStack(stack)) return stack;
            }
        }
        return null;
    }

    /**
     * Matches on class name first, then on shape: no-argument isEmpty and copy plus getCount() or
     * setCount(x). findMethod only walks the superclass chain, so methods declared only on
     * interfaces do not count.
     */
    private static boolean looksLikeItemStack(Object value) {
        if (value == null) return false;
        String className = value.getClass().getName();
        if (className.equals("net.minecraft.world.item.ItemStack") || className.endsWith(".ItemStack")) return true;
        return findMethod(value.getClass(), "isEmpty", 0) != null && findMethod(value.getClass(), "copy", 0) != null && (findMethod(value.getClass(), "getCount", 0) != null || findMethod(value.getClass(), "setCount", 1) != null);
    }

    /**
     * Edit mode is switched and ensureCurrentHistory runs before any grid data is written. Inputs
     * are copied cell by cell into the array CORE already holds, so that array object stays the
     * same. Both ids take the imported id, and both text cursors go to its end.
     */
    private static void applyAvaritiaImport(ImportData data) throws Exception {
        setStaticInt(CORE, "customMode", 1);
        invokePrivate(CORE, "ensureCurrentHistory");
        Object[] inputs = (Object[]) getStatic(CORE, "AVARITIA_INPUTS");
        for (int i = 0; i < inputs.length; i++) inputs[i] = copyStack(data.inputs[i]);
        setStatic(CORE, "avaritiaOutput", copyStack(data.output));
        setStaticInt(CORE, "avaritiaOutputAmount", data.amount);
        setStaticInt(CORE, "avaritiaTier", data.tier);
        setStatic(CORE, "avaritiaRecipeId", data.recipeId);
        setStatic(CORE, "avaritiaOriginalId", data.recipeId);
        setStaticBoolean(CORE, "avaritiaRemoveOriginal", false);
        setStaticBoolean(CORE, "recipeIdFocused", false);
        setStaticBoolean(CORE, "amountFocused", false);
        setStaticBoolean(CORE, "amountSelectAll", false);
        setStaticInt(CORE, "recipeIdCursor", data.recipeId.length());
        setStaticInt(CORE, "recipeIdAnchor", data.recipeId.length());
        invokePrivate(CORE, "clearOutsideActiveTier");
        // History is pushed only after every field is set and clearOutsideActiveTier has run;
        // AvaritiaGridCorrection replaces this entry when it lays the grid out again.
        invokePrivate(CORE, "pushCurrentHistory");
        setStatus("Imported " + tierName(data.tier) + " recipe with " + data.nonEmptyInputs + " ingredients");
    }
    /**
     * Keywords are checked in priority order: 81 or more entries or "extreme", then end words,
     * nether, sculk. Only without a keyword does the size decide. For example, 25 entries with no
     * dimensions gives square 5, which is above 3, so tier 2.
     */
    private static int detectTier(String text, int count, int recipeWidth, int recipeHeight) {
        String normalized = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (count >= 81 || normalized.contains("extreme")) return 4;
        if (normalized.contains("ender") || normalized.contains("end_craft") || normalized.contains("end table") || normalized.contains("end_table")) return 3;
        if (normalized.contains("nether")) return 2;
        if (normalized.contains("sculk") || normalized.contains("skulk")) return 1;
        int inferredWidth = Math.max(recipeWidth, recipeHeight);
        if (inferredWidth <= 0) {
            int square = exactSquare(count);
            inferredWidth = square > 0 ? square : (int) Math.ceil(Math.sqrt(Math.max(1, count)));
        }
        if (inferredWidth > 7) return 4;
        if (inferredWidth > 5) return 3;
        if (inferredWidth > 3) return 2;
        return 1;
    }

    /**
     * Any value other than 1 to 3 is named as the 9x9 tier.
     */
    private static String tierName(int tier) {
        return switch (tier) {
            case 1 -> "Sculk 3x3";
            case 2 -> "Nether 5x5";
            case 3 -> "Ender 7x7";
            default -> "Extreme 9x9";
        };
    }

    /**
     * Follows recipe or value links at most 5 times. It stops at an item stack, a null or a
     * self-reference, and the last object reached counts as the recipe.
     */
    private static Object unwrapRecipe(Object value) {
        Object current = optionalValue(value);
        for (int i = 0; i < 5 && current != null && !looksLikeItemStack(current); i++) {
            Object next = optionalValue(firstNonNull(invokeOptional(current, "getRecipe"), invokeOptional(current, "recipe"), readFieldOptional(current, "recipe"), readFieldOptional(current, "value")));
            if (next == null || next == current) break;
            current = next;
        }
        return current;
    }

    /**
     * Explicit id and location accessors on the layout are tried before those on the recipe. After
     * that the diagnostic text is scanned and the first namespace:path token is taken. Tokens
     * starting with java: or class: are skipped.
     */
    private static String findRecipeId(Object recipeLayout, Object recipe) {
        Object[] values = {invokeOptional(recipeLayout, "id"), invokeOptional(recipeLayout, "getId"), invokeOptional(recipeLayout, "location"), invokeOptional(recipeLayout, "getLocation"), readFieldOptional(recipeLayout, "id"), readFieldOptional(recipeLayout, "location"), invokeOptional(recipe, "id"), invokeOptional(recipe, "getId"), invokeOptional(recipe, "location"), invokeOptional(recipe, "getLocation"), readFieldOptional(recipe, "id"), readFieldOptional(recipe, "location")};
        for (Object value : values) {
            String id = resourceId(value);
            if (id != null) return id;
        }
        String text = diagnosticText(recipeLayout) + " " + diagnosticText(recipe);
        Matcher matcher = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)").matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            String id = matcher.group(1);
            if (!id.startsWith("java:") && !id.startsWith("class:")) return id;
        }
        return null;
    }

    /**
     * The trimmed, lowercased string form must look like namespace:path, so " Foo:Bar " gives
     * "foo:bar". Otherwise location and id accessors are followed recursively until a match or a
     * dead end.
     */
    private static String resourceId(Object value) {
        Object root = optionalValue(value);
        if (root == null) return null;
        String text = String.valueOf(root).trim().toLowerCase(Locale.ROOT);
        if (text.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return text;
        Object location = firstNonNull(invokeOptional(root, "location"), invokeOptional(root, "id"), invokeOptional(root, "getLocation"), invokeOptional(root, "getId"));
        if (location != null && location != root) return resourceId(location);
        return null;
    }

    /**
     * Builds one searchable string from the class name and string form of the value and of each
     * probed result. Both context detection and id scanning use it, so any text in these results
     * can change the outcome.
     */
    private static String diagnosticText(Object value) {
        if (value == null) return "";
        StringBuilder builder = new StringBuilder();
        builder.append(value.getClass().getName()).append(' ').append(String.valueOf(value));
        String[] methods = {"getType", "getSerializer", "getGroup", "getId", "id", "getLocation", "location", "getRecipeType"};
        for (String method : methods) {
            try {
                Object result = invokeOptional(value, method);
                if (result != null && result != value) builder.append(' ').append(result.getClass().getName()).append(' ').append(String.valueOf(result));
            } catch (Throwable ignored) {}
        }
        return builder.toString();
    }

    /**
     * Empty stacks become null here, and this is how empty grid cells end up null. Without a copy
     * method the original object is returned.
     */
    private static Object copyStack(Object stack) {
        if (isEmptyStack(stack)) return null;
        Object copy = invokeOptional(stack, "copy");
        return copy == null ? stack : copy;
    }

    /**
     * Only a true Boolean from isEmpty counts as empty. Objects without that method, such as a
     * String, count as non-empty.
     */
    private static boolean isEmptyStack(Object stack) {
        if (stack == null) return true;
        Object empty = invokeOptional(stack, "isEmpty");
        return empty instanceof Boolean && ((Boolean) empty).booleanValue();
    }

    /**
     * Defaults to 1 when there is no numeric getCount.
     */
    private static int stackCount(Object stack) {
        Object count = invokeOptional(stack, "getCount");
        return count instanceof Number ? ((Number) count).intValue() : 1;
    }

    private static void setStackCount(Object stack, int value) { if (stack != null) invokeOptional(stack, "setCount", value); }

    private static int countNonEmpty(List<Object> stacks) {
        int total = 0;
        for (Object stack : stacks) if (!isEmptyStack(stack)) total++;
        return total;
    }

    private static int countNonEmpty(Object[] stacks) {
        int total = 0;
        for (Object stack : stacks) if (!isEmptyStack(stack)) total++;
        return total;
    }

    /**
     * Each name is tried as a method and then as a field. The first positive number wins, and 0
     * means none was found.
     */
    private static int positiveInt(Object target, String... methods) {
        for (String method : methods) {
            Object value = optionalValue(firstNonNull(invokeOptional(target, method), readFieldOptional(target, method)));
            if (value instanceof Number && ((Number) value).intValue() > 0) return ((Number) value).intValue();
        }
        return 0;
    }

    /**
     * Rounds the root and checks it back, so 49 gives 7, while 50 and 100 give 0 because sides
     * above 9 are rejected.
     */
    private static int exactSquare(int value) {
        if (value <= 0) return 0;
        int side = (int) Math.round(Math.sqrt(value));
        return side * side == value && side <= 9 ? side : 0;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    private static Object optionalValue(Object value) { return value instanceof Optional<?> optional ? optional.orElse(null) : value; }
    /**
     * Lists, collections, streams, iterables, iterators and arrays become a new ArrayList. A
     * missing value becomes an immutable empty list, and any other object an immutable one-element
     * list.
     */
    private static List<Object> asList(Object value) {
        Object root = optionalValue(value);
        if (root == null) return List.of();
        if (root instanceof List<?> list) return new ArrayList<Object>(list);
        if (root instanceof Collection<?> collection) return new ArrayList<Object>(collection);
        if (root instanceof Stream<?> stream) try (Stream<?> ignored = stream) { return new ArrayList<Object>(stream.toList()); }
        if (root instanceof Iterable<?> iterable) { ArrayList<Object> list = new ArrayList<Object>(); for (Object item : iterable) list.add(item); return list; }
        if (root instanceof Iterator<?> iterator) { ArrayList<Object> list = new ArrayList<Object>(); iterator.forEachRemaining(list::add); return list; }
        if (root.getClass().isArray()) { int len = Array.getLength(root); ArrayList<Object> list = new ArrayList<Object>(len); for (int i = 0; i < len; i++) list.add(Array.get(root, i)); return list; }
        return List.of(root);
    }
    /**
     * Empty Optionals count as missing. Callers build every argument before this runs, so all the
     * listed probes execute even when the first one succeeds.
     */
    private static Object firstNonNull(Object... values) { for (Object value : values) { Object root = optionalValue(value); if (root != null) return root; } return null; }

    /**
     * Simple values stay out of the identity guard, so equal strings or boxed numbers can appear
     * more than once in a search.
     */
    private static boolean isSimple(Object value) { return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character || value.getClass().isEnum(); }

    /**
     * Every failure returns null, including a missing method, an access error and an exception
     * thrown by the target. A null result therefore cannot tell "absent" from "returned null".
     */
    private static Object invokeOptional(Object target, String name, Object... args) {
        if (target == null) return null;
        try {
            Method method = findCompatibleMethod(target.getClass(), name, args);
            if (method == null) return null;
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Declared methods up the superclass chain are checked by name, arity and argument type. A
     * null argument matches any parameter, and primitive parameters are compared through their
     * wrappers, so an Integer fits int. After that, any public method with the same name and arity
     * is accepted without a type check.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                Class<?>[] params = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < params.length; i++) {
                    Object arg = args[i];
                    if (arg == null) continue;
                    Class<?> wrapped = wrap(params[i]);
                    if (!wrapped.isAssignableFrom(arg.getClass())) { ok = false; break; }
                }
                if (ok) return method;
            }
        }
        for (Method method : type.getMethods()) if (method.getName().equals(name) && method.getParameterCount() == args.length) return method;
        return null;
    }

    /**
     * Matches on name and parameter count only, over declared methods of the class and its
     * superclasses.
     */
    private static Method findMethod(Class<?> type, String name, int count) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) if (method.getName().equals(name) && method.getParameterCount() == count) return method;
        }
        return null;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private static Object readFieldOptional(Object target, String name) {
        if (target == null) return null;
        try {
            Field field = findField(target.getClass(), name);
            if (field == null) return null;
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Searches superclasses so inherited private fields are found too.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        return null;
    }

    /**
     * Unlike the optional readers, these static accessors throw on a missing field. That makes a
     * half-finished import fail, and importFromJei then reports it.
     */
    private static Object getStatic(Class<?> owner, String name) throws Exception { Field field = findField(owner, name); if (field == null) throw new NoSuchFieldException(name); field.setAccessible(true); return field.get(null); }
    private static int getStaticInt(Class<?> owner, String name) throws Exception { return ((Number) getStatic(owner, name)).intValue(); }
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception { Field field = findField(owner, name); if (field == null) throw new NoSuchFieldException(name); field.setAccessible(true); field.set(null, value); }
    private static void setStaticInt(Class<?> owner, String name, int value) throws Exception { Field field = findField(owner, name); if (field == null) throw new NoSuchFieldException(name); field.setAccessible(true); field.setInt(null, value); }
    private static void setStaticBoolean(Class<?> owner, String name, boolean value) throws Exception { Field field = findField(owner, name); if (field == null) throw new NoSuchFieldException(name); field.setAccessible(true); field.setBoolean(null, value); }
    /**
     * The method is invoked with no target, so only static methods of the owner work.
     */
    private static Object invokePrivate(Class<?> owner, String name, Object... args) throws Exception { Method method = findCompatibleMethod(owner, name, args); if (method == null) throw new NoSuchMethodException(name); method.setAccessible(true); return method.invoke(null, args); }
    /**
     * A status failure is only logged, so it never ends an import that otherwise succeeded.
     */
    private static void setStatus(String message) { try { invokePrivate(CORE, "status", message); } catch (Throwable t) { log("Could not set KRD status", t); } }
    private static void log(String message, Throwable throwable) { System.err.println("[KubeJS Recipe Designer] " + message); if (throwable != null) throwable.printStackTrace(System.err); }

    /**
     * Holds an 81-cell row-major grid with null for empty cells, an output stack of count 1, the
     * real amount, a tier from 1 to 4, and the number of filled grid cells.
     */
    private static final class ImportData {
        private final String recipeId;
        private final Object[] inputs;
        private final Object output;
        private final int amount;
        private final int tier;
        private final int nonEmptyInputs;

        private ImportData(String recipeId, Object[] inputs, Object output, int amount, int tier, int nonEmptyInputs) {
            this.recipeId = recipeId;
            this.inputs = inputs;
            this.output = output;
            this.amount = amount;
            this.tier = tier;
            this.nonEmptyInputs = nonEmptyInputs;
        }
    }
}
