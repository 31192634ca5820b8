/*
 * Reads a compressor recipe shown in a recipe-viewer layout and copies it into the static editing
 * fields of the custom recipe editor, entirely by reflection. importCompressorFromJei first checks
 * the recipe's class names and text. It then takes input and output stacks from the layout's slot
 * views, falling back to probing the recipe object, and reads matter, time and id with defaults
 * before calling applyCompressor. The generic helpers turn missing methods, Optionals, arrays and
 * iterables into nulls, unwrapped values and lists, so each lookup just tries a list of candidate
 * names. stackIdWithSingularity is a separate entry point that builds a component-qualified item
 * id.
 */
package dev.taldefen.client;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Re:Avaritia compressor JEI import for the custom recipe modes of CustomRecipeEditor. */
public final class CompressorJeiImport {
    private CompressorJeiImport() {}

    private static final String CORE_NAME = "dev.taldefen.client.CustomRecipeEditor";
    private static final String COMPRESSOR_NAME = "dev.taldefen.client.CompressorEditor";

    /**
     * Sentinel return for a recipe that fails the compressor test, kept distinct from null
     * (success) and from the readable error strings.
     */
    public static final String NOT_COMPRESSOR = "__KRD_NOT_COMPRESSOR__";

    /**
     * Returns null when the recipe is readable, and also written into the editor if apply is true.
     * Returns NOT_COMPRESSOR when the class-name test fails, and an error message otherwise. With
     * apply false nothing in the editor changes. Any throwable, including a missing editor field
     * in applyCompressor, is logged and becomes the generic failure message.
     */
    public static String importCompressorFromJei(Object recipeHolder, Object recipeLayout, boolean apply) {
        try {
            Object recipe = unwrapRecipe(recipeHolder);
            if (!isCompressorRecipe(recipeHolder, recipe)) return NOT_COMPRESSOR;

            Object input = null;
            Object output = null;
            // Roles are matched by suffix after upper-casing, and only the first non-empty stack
            // of each role is kept, copied so later editor edits do not touch the displayed stack.
            for (Object slotView : asList(invokeOptional(recipeLayout, "getSlotViews"))) {
                String role = String.valueOf(invokeOptional(slotView, "getRole")).toUpperCase(Locale.ROOT);
                Object shown = optionalValue(invokeOptional(slotView, "getDisplayedItemStack"));
                if (isEmptyStack(shown)) continue;
                if (role.endsWith("INPUT") && input == null) input = copyStack(shown);
                if (role.endsWith("OUTPUT") && output == null) output = copyStack(shown);
            }
            if (input == null) input = firstIngredientStack(recipe);
            if (output == null) output = readOutput(recipe);
            if (isEmptyStack(input) || isEmptyStack(output)) return "Could not read this Re:Avaritia compressor recipe";

            // Each name is tried as a method and then as a field, in order, and the first positive
            // value wins; the recipe goes before its holder. A recipe whose getInputCount returns
            // 0 and has no other matching member therefore imports with the default 1000.
            int matter = positiveInt(recipe, "getInputCount", "inputCount", "getCount", "count", "getMaterialCount", "materialCount", "getInputAmount", "inputAmount");
            if (matter <= 0) matter = positiveInt(recipeHolder, "getInputCount", "inputCount", "getCount", "count");
            if (matter <= 0) matter = 1000;

            int time = positiveInt(recipe, "getTimeCost", "timeCost", "getTimeRequire", "timeRequire", "getTimeRequired", "timeRequired", "getProcessingTime", "processingTime");
            if (time <= 0) time = positiveInt(recipeHolder, "getTimeCost", "timeCost", "getTimeRequire", "timeRequire");
            if (time <= 0) time = 240;

            String id = findRecipeId(recipeHolder, recipe);
            if (id == null || id.isBlank()) id = "kubejs:imported_avaritia_compressor";

            // Validation-only call: every value has been read, but the editor is left untouched.
            if (!apply) return null;

            applyCompressor(input, output, matter, time, id);
            return null;
        } catch (Throwable t) {
            System.err.println("[KRD v1.1] Compressor JEI import failed: " + t);
            t.printStackTrace(System.err);
            return "Could not import this Re:Avaritia compressor recipe";
        }
    }

    /**
     * Only the plain singularity item id is rewritten; any other fallback comes back unchanged. If
     * SingularityIds yields a distinct id such as example:iron, the result is
     * avaritia:singularity[avaritia:singularity_id="example:iron"]. Any exception returns the
     * fallback.
     */
    public static String stackIdWithSingularity(Object ownerScreen, Object stack, String fallback) {
        try {
            if (!"avaritia:singularity".equals(fallback)) return fallback;
            String singularityId = SingularityIds.singularityId(stack);
            if (singularityId == null || singularityId.isBlank() || "avaritia:singularity".equals(singularityId)) return fallback;
            return "avaritia:singularity[avaritia:singularity_id=\"" + escapeComponent(singularityId) + "\"]";
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Clears every input slot before putting the input in slot 0, so COMPRESSOR_INPUTS needs at least
     * one element. A missing field throws midway and leaves the fields already set in place.
     * Matter and time are clamped to at least 1. Setting cursor and anchor to the id length puts
     * the caret at the end with nothing selected.
     */
    private static void applyCompressor(Object input, Object output, int matter, int time, String id) throws Exception {
        Class<?> core = Class.forName(CORE_NAME);
        Class<?> compressor = Class.forName(COMPRESSOR_NAME);
        Object[] inputs = (Object[]) getStatic(core, "COMPRESSOR_INPUTS");
        for (int i = 0; i < inputs.length; i++) inputs[i] = null;
        inputs[0] = copyStack(input);
        setStatic(core, "compressorOutput", copyStack(output));
        setStatic(core, "compressorAmount", Math.max(1, matter));
        setStatic(core, "compressorRecipeId", id);
        // Focus, caret and drag fields are reset along with the mode, so no text field or slot
        // drag from before the import stays active.
        setStatic(core, "customMode", 2);
        setStatic(core, "recipeIdFocused", false);
        setStatic(core, "amountFocused", false);
        setStatic(core, "recipeIdCursor", id.length());
        setStatic(core, "recipeIdAnchor", id.length());
        setStatic(core, "customDragSource", -1);
        setStatic(core, "customDragMode", 0);

        setStatic(compressor, "initialized", true);
        setStatic(compressor, "removeOriginal", false);
        setStatic(compressor, "timeFocused", false);
        setStatic(compressor, "timeSelectAll", false);
        setStatic(compressor, "timeText", Integer.toString(Math.max(1, time)));

        // A missing resetCurrentHistory is skipped without failing the import; setCoreStatus
        // likewise skips missing fields.
        invokePrivateStaticOptional(core, "resetCurrentHistory");
        setCoreStatus(core, "Imported Re:Avaritia Compressor recipe");
    }

    /**
     * Lower-cases the class names and toString text of the holder, recipe, type and serializer.
     * The result must contain both "compressor" or "compression" and "avaritia" or
     * "committee.nova.mods". A compression recipe lacking either mod marker is rejected.
     */
    private static boolean isCompressorRecipe(Object holder, Object recipe) {
        StringBuilder sb = new StringBuilder();
        describeInto(sb, holder);
        describeInto(sb, recipe);
        describeInto(sb, invokeOptional(recipe, "getType"));
        describeInto(sb, invokeOptional(recipe, "getSerializer"));
        String text = sb.toString().toLowerCase(Locale.ROOT);
        boolean compressor = text.contains("compressor") || text.contains("compression");
        boolean avaritia = text.contains("avaritia") || text.contains("committee.nova.mods");
        return compressor && avaritia;
    }

    /**
     * Each part is appended in its own try, so a throwing toString still leaves the class name in
     * the text.
     */
    private static void describeInto(StringBuilder sb, Object value) {
        if (value == null) return;
        try {
            sb.append(' ').append(value.getClass().getName());
        } catch (Throwable ignored) {
        }
        try {
            sb.append(' ').append(String.valueOf(value));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unwraps an Optional, then tries value(), getRecipe() and recipe() in that order. It returns
     * the first result that is non-null and not the same object, or else the value itself.
     */
    private static Object unwrapRecipe(Object holder) {
        Object value = optionalValue(holder);
        if (value == null) return null;
        for (String name : new String[]{"value", "getRecipe", "recipe"}) {
            Object nested = optionalValue(invokeOptional(value, name));
            if (nested != null && nested != value) return nested;
        }
        return value;
    }

    /**
     * Uses the first non-null accessor result and returns a copy of its first element that
     * converts to a non-empty stack. If none does, the whole value is converted as one ingredient;
     * that may give null or an empty stack, which the caller rejects.
     */
    private static Object firstIngredientStack(Object recipe) {
        try {
            Object ingredients = firstNonNull(invokeOptional(recipe, "getIngredients"), invokeOptional(recipe, "ingredients"), invokeOptional(recipe, "getInput"), invokeOptional(recipe, "input"), invokeOptional(recipe, "getIngredient"), invokeOptional(recipe, "ingredient"));
            for (Object ingredient : asList(ingredients)) {
                Object stack = ingredientToStack(ingredient);
                if (!isEmptyStack(stack)) return copyStack(stack);
            }
            return ingredientToStack(ingredients);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A stack-like value is returned as it is. Otherwise the first element of the first non-empty
     * item list the ingredient exposes is used, or null if that element is not stack-like.
     */
    private static Object ingredientToStack(Object ingredient) {
        Object value = optionalValue(ingredient);
        if (value == null) return null;
        if (looksLikeItemStack(value)) return value;
        for (String name : new String[]{"getItems", "items", "getStacks", "stacks"}) {
            List<?> values = asList(invokeOptional(value, name));
            if (!values.isEmpty()) {
                Object first = optionalValue(values.get(0));
                if (looksLikeItemStack(first)) return first;
            }
        }
        return null;
    }

    private static Object readOutput(Object recipe) {
        for (String name : new String[]{"getResultItem", "getOutput", "output", "getResult", "result"}) {
            Object value = optionalValue(invokeOptional(recipe, name));
            if (looksLikeItemStack(value) && !isEmptyStack(value)) return copyStack(value);
        }
        return null;
    }

    /**
     * Stack-like means the class name contains "itemstack" in any case, or the class has a
     * zero-argument getItem.
     */
    private static boolean looksLikeItemStack(Object value) {
        if (value == null) return false;
        return value.getClass().getName().toLowerCase(Locale.ROOT).contains("itemstack") || hasNoArgMethod(value.getClass(), "getItem");
    }

    private static String findRecipeId(Object holder, Object recipe) {
        for (Object owner : new Object[]{holder, recipe}) {
            if (owner == null) continue;
            for (String method : new String[]{"id", "getId", "location", "getLocation"}) {
                String id = resourceId(optionalValue(invokeOptional(owner, method)));
                if (id != null) return id;
            }
        }
        return null;
    }

    /**
     * Accepts only the lowercase namespace:path form. "example:compressor/iron" passes, while
     * "Example:Iron" or a record's toString text gives null.
     */
    private static String resourceId(Object value) {
        if (value == null) return null;
        String text = String.valueOf(value).trim();
        if (text.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return text;
        return null;
    }

    private static int positiveInt(Object owner, String... names) {
        if (owner == null) return 0;
        for (String name : names) {
            int value = intValue(invokeOptional(owner, name));
            if (value > 0) return value;
            try {
                Field field = findField(owner.getClass(), name);
                if (field == null) continue;
                field.setAccessible(true);
                value = intValue(field.get(owner));
                if (value > 0) return value;
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    /**
     * Numbers are truncated with intValue. Other values are parsed after stripping every character
     * except digits and minus, so "240 ticks" gives 240, while "1-2" or a value past int range
     * fails to parse and gives 0.
     */
    private static int intValue(Object value) {
        Object o = optionalValue(value);
        if (o instanceof Number n) return n.intValue();
        if (o != null) {
            try {
                return Integer.parseInt(String.valueOf(o).replaceAll("[^0-9-]", ""));
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    private static Object copyStack(Object value) {
        if (value == null) return null;
        Object copied = invokeOptional(value, "copy");
        return copied != null ? copied : value;
    }

    /**
     * Only null or an isEmpty() returning true counts as empty; an object without isEmpty is
     * treated as non-empty.
     */
    private static boolean isEmptyStack(Object value) {
        if (value == null) return true;
        Object result = invokeOptional(value, "isEmpty");
        return result instanceof Boolean b && b;
    }

    private static Object optionalValue(Object value) {
        if (value instanceof Optional<?> optional) return optional.orElse(null);
        return value;
    }

    /**
     * A single non-collection value becomes a one-element list, so callers can loop over a lone
     * ingredient the same way as over many.
     */
    private static List<?> asList(Object value) {
        Object o = optionalValue(value);
        if (o == null) return List.of();
        if (o instanceof List<?> list) return list;
        if (o instanceof Iterable<?> iterable) {
            List<Object> out = new ArrayList<>();
            for (Object item : iterable) out.add(item);
            return out;
        }
        if (o.getClass().isArray()) {
            int length = Array.getLength(o);
            List<Object> out = new ArrayList<>(length);
            for (int i = 0; i < length; i++) out.add(Array.get(o, i));
            return out;
        }
        return List.of(o);
    }

    private static Object firstNonNull(Object... values) {
        for (Object value : values) if (value != null) return value;
        return null;
    }

    /**
     * A null target, a missing zero-argument method and a throwing call all return null, the same
     * as a method that returns null.
     */
    private static Object invokeOptional(Object target, String method) {
        if (target == null) return null;
        try {
            Method m = findNoArgMethod(target.getClass(), method);
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Declared methods up the superclass chain are checked first, so non-public methods are found.
     * The getMethods pass then covers interface methods such as defaults.
     */
    private static Method findNoArgMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) return method;
            }
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) return method;
        }
        return null;
    }

    private static boolean hasNoArgMethod(Class<?> type, String name) {
        return findNoArgMethod(type, name) != null;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Unlike the lookups above, a missing static field throws here; this aborts applyCompressor
     * part-way and reaches the catch in importCompressorFromJei.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = findField(type, name);
        if (field == null) throw new NoSuchFieldException(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = findField(type, name);
        if (field == null) throw new NoSuchFieldException(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Searches only methods declared on the class itself, not its superclasses.
     */
    private static void invokePrivateStaticOptional(Class<?> type, String name) {
        try {
            Method target = null;
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    target = method;
                    break;
                }
            }
            if (target != null) {
                target.setAccessible(true);
                target.invoke(null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled:
     * a"b\c becomes a\"b\\c.
     */
    private static String escapeComponent(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The status expires 3000 ms after now; either field may be absent and any failure is ignored.
     */
    private static void setCoreStatus(Class<?> core, String message) {
        try {
            Field status = findField(core, "status");
            Field statusUntil = findField(core, "statusUntil");
            if (status != null) {
                status.setAccessible(true);
                status.set(null, message);
            }
            if (statusUntil != null) {
                statusUntil.setAccessible(true);
                statusUntil.setLong(null, System.currentTimeMillis() + 3000L);
            }
        } catch (Throwable ignored) {
        }
    }
}
