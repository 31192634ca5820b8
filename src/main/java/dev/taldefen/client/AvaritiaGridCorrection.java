/*
 * Passes screen rendering and input straight through to ReloadAndAvaritiaImport, and adds a second
 * pass after its JEI import when the editor's customMode static equals 1. That pass unwraps the
 * recipe from the holder and reads its ingredient list and pattern width and height by trying many
 * method and field names through reflection. It then settles on a table tier from 1 to 4 and lays
 * the first stack of each ingredient onto an 81-slot, 9-wide array. If that yields nothing, it
 * falls back to repacking the stacks already in AVARITIA_INPUTS. The result, tier, undo history
 * and status text are written back into CustomRecipeEditor's statics. Optional lookups return null
 * or 0 when a name is absent, while a missing editor static throws and is logged by importFromJei.
 */
package dev.taldefen.client;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.BaseStream;

/**
 * Forwards screen events to {@link ReloadAndAvaritiaImport} and, in Re:Avaritia custom
 * mode, rebuilds the imported JEI recipe onto the tiered crafting grid via
 * reflection on {@link CustomRecipeEditor}.
 */
public final class AvaritiaGridCorrection {
    /**
     * Every static read and write below targets this class; fields are searched on it and then on
     * its superclasses.
     */
    private static final Class<?> CORE = CustomRecipeEditor.class;
    private AvaritiaGridCorrection() {}

    /**
     * These six handlers only delegate; the Re:Avaritia correction happens only in importFromJei.
     */
    public static void afterRender(Object screen, Object g, int mx, int my) { ReloadAndAvaritiaImport.afterRender(screen, g, mx, my); }
    public static boolean mouseClicked(Object screen, double mx, double my, int b) { return ReloadAndAvaritiaImport.mouseClicked(screen, mx, my, b); }
    public static boolean mouseReleased(Object screen, double mx, double my, int b) { return ReloadAndAvaritiaImport.mouseReleased(screen, mx, my, b); }
    public static boolean mouseScrolled(Object screen, double mx, double my, double dx, double dy) { return ReloadAndAvaritiaImport.mouseScrolled(screen, mx, my, dx, dy); }
    public static boolean keyPressed(Object screen, int key, int scan, int mods) { return ReloadAndAvaritiaImport.keyPressed(screen, key, scan, mods); }
    public static boolean charTyped(Object screen, char c, int mods) { return ReloadAndAvaritiaImport.charTyped(screen, c, mods); }

    /**
     * Runs the base importer first. If that succeeded without a message in
     * Re:Avaritia mode, the recipe's ingredients are re-laid onto the grid of
     * the detected table tier; otherwise the base result is returned as is.
     */
    public static String importFromJei(Object holder, Object layout, boolean button) {
        String baseResult = ReloadAndAvaritiaImport.importFromJei(holder, layout, button);
        // A null base result is treated as success. A non-null message, a call with button false,
        // or any mode other than 1 returns the base result unchanged.
        if (!button || baseResult != null || !isAvaritiaMode()) return baseResult;
        try {
            Object raw = unwrapRecipe(holder);
            List<Object> sources = readIngredients(raw);
            // Width and height each get a fresh identity set, so objects visited in the width
            // search are not skipped in the height search; 0 means no size was found.
            int srcW = findDimension(raw, true, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
            int srcH = findDimension(raw, false, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
            // This is the editor's live grid array; it is overwritten in place below, so the
            // reference is kept rather than a copy.
            Object[] inputs = (Object[]) getStatic(CORE, "AVARITIA_INPUTS");
            int tier = getStaticInt(CORE, "avaritiaTier");
            int nonEmpty = countNonEmpty(sources);
            // When the recipe yields no usable stacks, the grid the base import already filled
            // supplies the count used for tier detection.
            if (nonEmpty == 0) nonEmpty = countNonEmpty(inputs);
            // Text from the holder, recipe and layout is joined, and each walk gets its own
            // identity set.
            int detected = detectTier(raw, deepDiagnostics(holder, 0, Collections.newSetFromMap(new IdentityHashMap<>())) + " "
                    + deepDiagnostics(raw, 0, Collections.newSetFromMap(new IdentityHashMap<>())) + " "
                    + deepDiagnostics(layout, 0, Collections.newSetFromMap(new IdentityHashMap<>())), srcW, srcH, sources.size(), nonEmpty, tier);
            // Side length of the detected table: tier 1 gives 3, tier 2 gives 5, tier 4 gives 9.
            int maxIndex = detected * 2 + 1;
            // Slots are row-major with a fixed stride of 9 at every tier, so smaller tables use
            // the top-left corner.
            Object[] next = new Object[81];
            boolean imported = false;
            if (!sources.isEmpty()) {
                int w = srcW; int h = srcH;
                // A missing height becomes the row count needed for all ingredients. For example,
                // 10 ingredients at width 3 give ceil(10/3) = 4 rows; at tier 1, clamping then
                // cuts this to 3.
                if (w <= 0) w = inferSourceWidth(sources.size(), nonEmpty, detected);
                if (h <= 0) h = w > 0 ? Math.max(1, (int) Math.ceil(sources.size() / (double) w)) : 0;
                w = clamp(w, 1, maxIndex);
                h = clamp(h, 1, maxIndex);
                // Ingredients beyond the clamped w*h area are dropped; an ingredient that resolved
                // to null leaves its slot empty.
                int limit = Math.min(sources.size(), w * h);
                for (int i = 0; i < limit; i++) {
                    // With w = 3, i = 4 lands in slot 1*9+1 = 10.
                    int row = i / w;
                    int col = i % w;
                    if (row >= maxIndex || col >= maxIndex) continue;
                    next[row * 9 + col] = copyStack(sources.get(i));
                }
                // At least one non-empty slot is required, so a recipe whose ingredients all
                // resolve to null falls to the repack path.
                imported = countNonEmpty(next) > 0;
            }
            if (!imported) {
                // The stacks left by the base import are taken in array order, skipping empties,
                // and repacked from the top-left. For example, 10 stacks at tier 2 get width 5,
                // giving two rows.
                List<Object> packed = new ArrayList<>();
                for (Object o : inputs) if (!isEmptyStack(o)) packed.add(copyStack(o));
                int w = inferSourceWidth(packed.size(), packed.size(), detected);
                for (int i = 0; i < packed.size() && i < maxIndex * maxIndex; i++) {
                    int row = i / w;
                    int col = i % w;
                    // When w is narrower than the table side, this drops stacks that would fall
                    // below the last row.
                    if (row >= maxIndex || col >= maxIndex) continue;
                    next[row * 9 + col] = packed.get(i);
                }
                imported = !packed.isEmpty();
            }
            if (imported) {
                // The grid is cleared, then all 81 slots are copied in, so inputs must hold at
                // least 81 elements.
                Arrays.fill(inputs, null);
                System.arraycopy(next, 0, inputs, 0, next.length);
                // The tier is stored with the grid so the editor shows a table whose size matches
                // the placed slots.
                setStaticInt(CORE, "avaritiaTier", detected);
                // The import's undo step was pushed before this correction, so it is dropped and
                // pushed again: redo then brings back the grid and tier shown here.
                setStaticInt(CORE, "avaritiaHistoryIndex", getStaticInt(CORE, "avaritiaHistoryIndex") - 1);
                // The editor's zero-argument static pushCurrentHistory records the corrected grid
                // at the decremented index.
                Method push = findMethod(CORE, "pushCurrentHistory", 0); push.setAccessible(true); push.invoke(null);
                setShortStatus("Imported " + tierLabel(detected));
            }
        } catch (Throwable t) {
            // Any failure here, including a missing editor static, is only logged, and the method
            // still returns null.
            log("v1.1 Re:Avaritia grid correction failed", t);
        }
        // Reaching here means the base import succeeded, so null is returned even if the
        // correction failed or placed nothing.
        return null;
    }

    /**
     * Any failure to read the flag counts as not in Re:Avaritia mode.
     */
    private static boolean isAvaritiaMode() { try { return getStaticInt(CORE, "customMode") == 1; } catch (Throwable ignored) { return false; } }

    /**
     * Evidence is tried in order: an explicit tier on the recipe, then keywords in the diagnostics
     * text, then pattern size, then ingredient counts, and finally the editor's current tier.
     * Keyword groups run from tier 4 down, so text containing both "tier=4" and "tier=1" gives 4.
     */
    private static int detectTier(Object raw, String diagnostics, int srcW, int srcH, int ingredientCount, int nonEmpty, int fallback) {
        int declared = findTierNumber(raw, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
        if (declared >= 1 && declared <= 4) return declared;
        String d = diagnostics == null ? "" : diagnostics.toLowerCase(Locale.ROOT);
        if (containsAny(d, "extreme craft", "extreme_craft", "extreme table", "extreme_table", "tier 4", "tier=4")) return 4;
        if (containsAny(d, "ender craft", "ender_craft", "end craft", "end_craft", "ender table", "ender_table", "tier 3", "tier=3")) return 3;
        if (containsAny(d, "nether craft", "nether_craft", "nether table", "nether_table", "tier 2", "tier=2")) return 2;
        if (containsAny(d, "sculk craft", "skulk craft", "sculk_craft", "skulk_craft", "tier 1", "tier=1")) return 1;
        // The largest side maps to the smallest table that holds it. For example, a 3x5 pattern
        // has dim 5 and gives tier 2; 6 or 7 give tier 3.
        int dim = Math.max(srcW, srcH);
        if (dim >= 8) return 4;
        if (dim >= 6) return 3;
        if (dim >= 4) return 2;
        if (dim > 0) return 1;
        // Without dimensions, several full 9-wide rows or many filled slots point to the 9x9 table.
        if (ingredientCount >= 18 && ingredientCount % 9 == 0) return 4;
        // A 5x5 table holds 25 slots, so 26 or more filled slots cannot come from tier 2 or below.
        if (nonEmpty >= 26) return 4;
        // Clamping keeps a corrupt editor tier within 1..4.
        return clamp(fallback, 1, 4);
    }

    /**
     * A count that is a multiple of the tier's side is read as full rows: tier 3 with 14
     * ingredients gives width 7. Otherwise a perfect square gives its root capped at the side (16
     * gives 4), and any other count, including 0, gives the full side.
     */
    private static int inferSourceWidth(int count, int nonEmpty, int tier) {
        int max = tier * 2 + 1;
        if (tier == 4 && count >= 9 && count % 9 == 0) return 9;
        if (tier == 3 && count >= 7 && count % 7 == 0) return 7;
        if (tier == 2 && count >= 5 && count % 5 == 0) return 5;
        if (tier == 1 && count >= 3 && count % 3 == 0) return 3;
        int s = (int) Math.round(Math.sqrt(Math.max(1, count)));
        if (s * s == count) return clamp(s, 1, max);
        return max;
    }

    /**
     * The ingredient list is looked for on the recipe first, then on its pattern or shape object.
     * Entry order is kept, so index i maps to grid position i, and each entry becomes one stack
     * copy or null.
     */
    private static List<Object> readIngredients(Object raw) {
        if (raw == null) return List.of();
        Object direct = firstNonNull(invokeOptional(raw, "getIngredients"), invokeOptional(raw, "ingredients"), readFieldOptional(raw, "ingredients"));
        if (direct == null) {
            Object pattern = firstNonNull(invokeOptional(raw, "getPattern"), invokeOptional(raw, "pattern"), readFieldOptional(raw, "pattern"), readFieldOptional(raw, "shape"));
            if (pattern != null) direct = firstNonNull(invokeOptional(pattern, "getIngredients"), invokeOptional(pattern, "ingredients"), readFieldOptional(pattern, "ingredients"));
        }
        List<Object> list = asListPreserving(direct);
        if (list.isEmpty()) return List.of();
        List<Object> stacks = new ArrayList<>(list.size());
        for (Object o : list) stacks.add(firstIngredientStack(o));
        return stacks;
    }

    /**
     * Resolves one ingredient to a single stack: the object itself if it looks like a stack, else
     * the first non-empty stack from the listed accessors in order, else from a values field. The
     * result is null when nothing non-empty is found.
     */
    private static Object firstIngredientStack(Object ingredient) {
        Object obj = unwrapOptional(ingredient);
        if (obj == null) return null;
        if (looksLikeItemStack(obj)) return copyStack(obj);
        String[] methods = new String[]{"getItems", "items", "getItemStacks", "getMatchingStacks", "getStacks", "stacks", "getDisplayedIngredient", "getAllIngredients"};
        for (String name : methods) {
            Object found = firstStackFrom(invokeOptional(obj, name), Collections.newSetFromMap(new IdentityHashMap<>()), 0);
            if (!isEmptyStack(found)) return copyStack(found);
        }
        Object fromValues = firstStackFrom(readFieldOptional(obj, "values"), Collections.newSetFromMap(new IdentityHashMap<>()), 0);
        return isEmptyStack(fromValues) ? null : copyStack(fromValues);
    }

    /**
     * Depth-first search through arrays, iterables and streams, to depth 4, skipping objects
     * already seen by identity. A matched stack may still be empty, so each level checks
     * isEmptyStack before returning. A stream is consumed by this walk.
     */
    private static Object firstStackFrom(Object value, Set<Object> seen, int depth) {
        Object obj = unwrapOptional(value);
        if (obj == null || depth > 4 || seen.contains(obj)) return null;
        seen.add(obj);
        if (looksLikeItemStack(obj)) return obj;
        if (obj.getClass().isArray()) {
            int len = Array.getLength(obj);
            for (int i = 0; i < len; i++) { Object s = firstStackFrom(Array.get(obj, i), seen, depth + 1); if (!isEmptyStack(s)) return s; }
        } else if (obj instanceof Iterable<?> it) {
            for (Object e : it) { Object s = firstStackFrom(e, seen, depth + 1); if (!isEmptyStack(s)) return s; }
        } else if (obj instanceof BaseStream<?, ?> stream) {
            try {
                for (Iterator<?> it = stream.iterator(); it.hasNext();) { Object s = firstStackFrom(it.next(), seen, depth + 1); if (!isEmptyStack(s)) return s; }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Direct size accessors are tried first and only values 1..9 are accepted. The search then
     * recurses into pattern, shape and recipe wrappers up to depth 3, with the seen set stopping
     * reference cycles.
     */
    private static int findDimension(Object source, boolean width, int depth, Set<Object> seen) {
        Object obj = unwrapOptional(source);
        if (obj == null || depth > 3 || seen.contains(obj)) return 0;
        seen.add(obj);
        String[] direct = width
                ? new String[]{"getWidth", "width", "getRecipeWidth", "recipeWidth", "getPatternWidth", "patternWidth"}
                : new String[]{"getHeight", "height", "getRecipeHeight", "recipeHeight", "getPatternHeight", "patternHeight"};
        for (String name : direct) {
            int v = positiveInt(firstNonNull(invokeOptional(obj, name), readFieldOptional(obj, name)));
            if (v > 0 && v <= 9) return v;
        }
        String[] nested = new String[]{"getPattern", "pattern", "getShape", "shape", "value", "recipe", "getRecipe"};
        for (String name : nested) {
            int v = findDimension(firstNonNull(invokeOptional(obj, name), readFieldOptional(obj, name)), width, depth + 1, seen);
            if (v > 0) return v;
        }
        return 0;
    }

    /**
     * A tier accessor may return a number or an object whose text names a table; numbers outside
     * 1..4 fall through to the text check.
     */
    private static int findTierNumber(Object source, int depth, Set<Object> seen) {
        Object obj = unwrapOptional(source);
        if (obj == null || depth > 3 || seen.contains(obj)) return 0;
        seen.add(obj);
        String[] direct = new String[]{"getTier", "tier", "getTableTier", "tableTier", "getCraftingTier", "craftingTier", "level", "getLevel"};
        for (String name : direct) {
            Object value = firstNonNull(invokeOptional(obj, name), readFieldOptional(obj, name));
            int n = positiveInt(value);
            if (n >= 1 && n <= 4) return n;
            if (value != null) {
                String s = String.valueOf(value).toLowerCase(Locale.ROOT);
                if (s.contains("extreme")) return 4;
                if (s.contains("ender")) return 3;
                if (s.contains("nether")) return 2;
                if (s.contains("sculk") || s.contains("skulk")) return 1;
            }
        }
        String[] nested = new String[]{"getPattern", "pattern", "getType", "type", "getSerializer", "serializer", "getCategory", "category"};
        for (String name : nested) {
            int n = findTierNumber(firstNonNull(invokeOptional(obj, name), readFieldOptional(obj, name)), depth + 1, seen);
            if (n > 0) return n;
        }
        return 0;
    }

    /**
     * Builds space-separated text from class names, toString output and the listed nested
     * properties, to depth 2, for keyword matching in detectTier. The shared seen set means each
     * object adds its text once.
     */
    private static String deepDiagnostics(Object source, int depth, Set<Object> seen) {
        Object obj = unwrapOptional(source);
        if (obj == null || depth > 2 || seen.contains(obj)) return "";
        seen.add(obj);
        StringBuilder b = new StringBuilder();
        b.append(obj.getClass().getName()).append(' ');
        try { b.append(String.valueOf(obj)).append(' '); } catch (Throwable ignored) {}
        String[] names = new String[]{"getType", "type", "getSerializer", "serializer", "getCategory", "category", "getRecipeType", "recipeType", "getTier", "tier", "getTable", "table", "getId", "id", "getName", "name", "getPattern", "pattern"};
        for (String name : names) {
            Object nested = firstNonNull(invokeOptional(obj, name), readFieldOptional(obj, name));
            if (nested != null && nested != obj) b.append(deepDiagnostics(nested, depth + 1, seen)).append(' ');
        }
        return b.toString();
    }

    /**
     * Follows value, recipe or getRecipe calls at most four times. It stops when a call returns
     * null or the same object, so a plain recipe is returned as is.
     */
    private static Object unwrapRecipe(Object holder) {
        Object obj = holder;
        for (int i = 0; i < 4; i++) {
            Object next = firstNonNull(invokeOptional(obj, "value"), invokeOptional(obj, "recipe"), invokeOptional(obj, "getRecipe"));
            if (next == null || next == obj) break;
            obj = next;
        }
        return obj;
    }

    /**
     * Always returns a new list, so later changes never touch the recipe's own collection. Null
     * elements are kept to preserve positions. Unknown types give an empty list, and a stream that
     * fails keeps what was read so far.
     */
    private static List<Object> asListPreserving(Object raw) {
        raw = unwrapOptional(raw);
        if (raw == null) return List.of();
        if (raw instanceof List<?> list) return new ArrayList<>(list);
        if (raw.getClass().isArray()) {
            int len = Array.getLength(raw); List<Object> out = new ArrayList<>(len);
            for (int i = 0; i < len; i++) out.add(Array.get(raw, i)); return out;
        }
        if (raw instanceof Iterable<?> it) { List<Object> out = new ArrayList<>(); for (Object e : it) out.add(e); return out; }
        if (raw instanceof BaseStream<?, ?> stream) { ArrayList<Object> out = new ArrayList<>(); try { stream.iterator().forEachRemaining(out::add); } catch (Throwable ignored) {} return out; }
        return List.of();
    }

    /**
     * Besides the class-name suffix, any type with zero-argument isEmpty and copy methods counts
     * as a stack.
     */
    private static boolean looksLikeItemStack(Object obj) {
        if (obj == null) return false;
        String className = obj.getClass().getName();
        if (className.endsWith("ItemStack")) return true;
        Method empty = findMethod(obj.getClass(), "isEmpty", 0);
        Method copy = findMethod(obj.getClass(), "copy", 0);
        return empty != null && copy != null;
    }

    /**
     * Null or empty stacks become null. If copy cannot be called, the original object is returned
     * and may share state with its source.
     */
    private static Object copyStack(Object stack) {
        if (isEmptyStack(stack)) return null;
        Object copy = invokeOptional(stack, "copy");
        return copy == null ? stack : copy;
    }

    /**
     * Null counts as empty, while an object without a Boolean isEmpty result counts as non-empty.
     */
    private static boolean isEmptyStack(Object obj) { obj = unwrapOptional(obj); if (obj == null) return true; Object empty = invokeOptional(obj, "isEmpty"); return empty instanceof Boolean && (Boolean) empty; }
    private static int countNonEmpty(List<Object> stacks) { int c = 0; for (Object s : stacks) if (!isEmptyStack(s)) c++; return c; }
    private static int countNonEmpty(Object[] stacks) { int c = 0; for (Object s : stacks) if (!isEmptyStack(s)) c++; return c; }
    /**
     * Returns any int, not only positive ones: numbers are truncated, text such as "7" is parsed,
     * and unparseable text such as "3x3" gives 0.
     */
    private static int positiveInt(Object value) { value = unwrapOptional(value); if (value instanceof Number n) return n.intValue(); try { return Integer.parseInt(String.valueOf(value)); } catch (Throwable ignored) { return 0; } }
    private static Object unwrapOptional(Object obj) { return obj instanceof Optional<?> op ? op.orElse(null) : obj; }

    /**
     * A failed invocation returns null, the same as a missing method or a method that returned
     * null.
     */
    private static Object invokeOptional(Object target, String name, Object... args) {
        if (target == null) return null;
        Method method = findCompatibleMethod(target.getClass(), name, args);
        if (method == null) return null;
        try { method.setAccessible(true); return method.invoke(target, args); } catch (Throwable ignored) { return null; }
    }
    /**
     * Methods match by name and parameter count only, not by argument types. Declared methods of
     * the class and its superclasses come first, so private ones are found; public interface
     * methods come next through getMethods.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length) return m;
        for (Method m : type.getMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length) return m;
        return null;
    }
    private static Method findMethod(Class<?> type, String name, int args) { return findCompatibleMethod(type, name, new Object[args]); }
    private static Object readFieldOptional(Object target, String name) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(target); } catch (Throwable ignored) {}
        }
        return null;
    }
    /**
     * Unlike the optional helpers, these static accessors throw when the field is missing or has
     * the wrong type.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception { Field f = findField(type, name); f.setAccessible(true); return f.get(null); }
    private static int getStaticInt(Class<?> type, String name) throws Exception { Field f = findField(type, name); f.setAccessible(true); return f.getInt(null); }
    private static void setStaticInt(Class<?> type, String name, int value) throws Exception { Field f = findField(type, name); f.setAccessible(true); f.setInt(null, value); }
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) { try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) {} }
        throw new NoSuchFieldException(name);
    }
    /**
     * The message shows until statusUntil, which is now plus 3500 ms; any failure is only logged.
     */
    private static void setShortStatus(String msg) { try { Field st = findField(CORE, "status"); Field until = findField(CORE, "statusUntil"); st.setAccessible(true); until.setAccessible(true); st.set(null, msg); until.setLong(null, System.currentTimeMillis() + 3500L); } catch (Throwable t) { log("v1.1 status update failed", t); } }
    /**
     * Any value other than 1, 2 or 3 is labelled as the 9x9 table.
     */
    private static String tierLabel(int tier) { return switch (tier) { case 1 -> "Sculk 3x3"; case 2 -> "Nether 5x5"; case 3 -> "Ender 7x7"; default -> "Extreme 9x9"; }; }
    private static boolean containsAny(String s, String... needles) { for (String n : needles) if (s.contains(n)) return true; return false; }
    /**
     * When lo exceeds hi, lo is returned.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Java evaluates all arguments before the call, so every listed method is invoked even when an
     * earlier one already returned a value.
     */
    private static Object firstNonNull(Object... values) { for (Object v : values) if (v != null) return v; return null; }
    /**
     * Writes to standard error, with the throwable's toString only and no stack trace.
     */
    private static void log(String msg, Throwable t) { System.err.println("[KRD v1.1] " + msg + ": " + t); }
}
