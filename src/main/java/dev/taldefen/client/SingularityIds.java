/*
 * Pulls a lowercase namespace:path identifier out of an arbitrary object, typically an item stack,
 * using only reflection and never linking against the game classes directly. singularityId runs
 * its strategies in a fixed order: an Id entry in the custom-data component, then component map
 * entries, then an explicit Id pattern in the object's text, then keyword-gated tokens in
 * component views, and finally a bounded reflective walk. Each strategy returns the first
 * candidate that valid accepts. Reflective failures are swallowed, so a miss yields null rather
 * than an exception. The only state shared between calls is the two compiled patterns.
 */
package dev.taldefen.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SingularityIds {
    /**
     * Matches an Id key, either bare or quoted, followed by : or = and an optional quote, and
     * captures the namespace:path after it. Because of (?i), uppercase captures also match here,
     * and valid later rejects them. For example, {Id:"mod:thing"} captures mod:thing.
     */
    private static final Pattern EXPLICIT_ID = Pattern.compile("(?i)(?:\\bId\\b|\\\"Id\\\"|'Id')\\s*[:=]\\s*[\\\"']?([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /**
     * Finds a namespace:path token anywhere in text with no Id key required, so callers use it
     * only as a looser fallback.
     */
    private static final Pattern RESOURCE = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");

    private SingularityIds() {}

    /**
     * Earlier strategies are more specific. Reordering them can change which of several ids
     * embedded in one stack is returned.
     */
    public static String singularityId(Object stack) {
        if (stack == null) return null;
        String value = fromCustomData(stack);
        if (valid(value)) return value;
        value = fromComponents(stack);
        if (valid(value)) return value;
        value = explicitId(String.valueOf(stack));
        if (valid(value)) return value;
        // When a method is missing, noArg gives null, which becomes the text "null". That text
        // matches neither pattern, so the loop simply moves on.
        for (String methodName : new String[]{"getComponents", "getComponentsPatch", "getComponentPatch", "getPatch"}) {
            Object part = noArg(stack, methodName);
            value = explicitId(String.valueOf(part));
            if (valid(value)) return value;
            value = contextualResource(String.valueOf(part));
            if (valid(value)) return value;
        }
        // The last resort is a reflective walk capped at depth 6, using an identity map to break
        // cycles.
        value = deep(stack, new IdentityHashMap<>(), 0, "stack");
        return valid(value) ? value : null;
    }

    /**
     * Reads the static CUSTOM_DATA component type and fetches that component from the stack. It
     * then checks the wrapper and each tag view it exposes for an Id entry. If the class or field
     * is absent, the catch leads to null.
     */
    private static String fromCustomData(Object stack) {
        try {
            Class<?> components = Class.forName("net.minecraft.core.component.DataComponents");
            Object customType = components.getField("CUSTOM_DATA").get(null);
            Object data = oneArg(stack, "get", customType);
            if (data == null) return null;
            // Several accessor names for the underlying tag are tried. Missing accessors produce
            // null entries, which the loop skips.
            Object[] tags = new Object[]{data, noArg(data, "copyTag"), noArg(data, "getUnsafe"), noArg(data, "tag"), noArg(data, "getTag")};
            for (Object tag : tags) {
                if (tag == null) continue;
                // Both getString and a generic get are tried. stringResource also unwraps an
                // Optional result and strips quotes.
                String value = stringResource(oneArg(tag, "getString", "Id"));
                if (valid(value)) return value;
                value = stringResource(oneArg(tag, "get", "Id"));
                if (valid(value)) return value;
                value = explicitId(String.valueOf(tag));
                if (valid(value)) return value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Walks each component view first by entry iteration and then through any one-argument forEach
     * that accepts a BiConsumer. Every key/value pair is handed to componentEntry.
     */
    private static String fromComponents(Object stack) {
        for (String methodName : new String[]{"getComponents", "getComponentsPatch", "getComponentPatch", "getPatch"}) {
            Object map = noArg(stack, methodName);
            if (map == null) continue;
            String value = scanEntries(map);
            if (valid(value)) return value;
            try {
                List<Method> methods = allMethods(map.getClass());
                for (Method method : methods) {
                    if (!method.getName().equals("forEach") || method.getParameterCount() != 1) continue;
                    Class<?> paramType = method.getParameterTypes()[0];
                    if (!BiConsumer.class.isAssignableFrom(paramType)) continue;
                    // The one-slot array lets the lambda keep the first hit. forEach still visits
                    // the remaining pairs, but they no longer overwrite it.
                    final String[] found = new String[1];
                    BiConsumer<Object, Object> consumer = (key, item) -> {
                        if (found[0] == null) found[0] = componentEntry(key, item);
                    };
                    method.setAccessible(true);
                    method.invoke(map, consumer);
                    if (valid(found[0])) return found[0];
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries entrySet with getKey/getValue first. It then treats the object itself as an iterable
     * of entries whose accessor names vary, and passes the whole entry as the value when no value
     * accessor exists.
     */
    private static String scanEntries(Object map) {
        try {
            Object entrySet = noArg(map, "entrySet");
            if (entrySet instanceof Iterable<?> entries) {
                for (Object entry : entries) {
                    Object key = noArg(entry, "getKey");
                    Object item = noArg(entry, "getValue");
                    String value = componentEntry(key, item);
                    if (valid(value)) return value;
                }
            }
        } catch (Throwable ignored) {
        }
        if (map instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                Object key = firstNonNull(noArg(entry, "getKey"), noArg(entry, "key"), noArg(entry, "type"), noArg(entry, "getType"), noArg(entry, "component"), noArg(entry, "getComponent"));
                Object item = firstNonNull(noArg(entry, "getValue"), noArg(entry, "value"));
                String value = componentEntry(key, item != null ? item : entry);
                if (valid(value)) return value;
            }
        }
        return null;
    }

    /**
     * An explicit Id in the value's text always wins. The looser resource and deep searches run
     * only when the key name contains one of the keywords or ends with :id, as a key named
     * mod:custom_data does.
     */
    private static String componentEntry(Object key, Object value) {
        String name = componentKeyName(key).toLowerCase(Locale.ROOT);
        boolean singular = name.contains("singular") || name.contains("avaritia") || name.contains("custom_data") || name.endsWith(":id");
        String id = explicitId(String.valueOf(value));
        if (valid(id)) return id;
        if (singular) {
            id = resourceFromValue(value);
            if (valid(id)) return id;
            id = deep(value, new IdentityHashMap<>(), 0, name);
            if (valid(id)) return id;
        }
        return null;
    }

    /**
     * Uses the key's text when it already contains a colon. Otherwise it asks the data component
     * registry for the key's registered name and falls back to the plain text.
     */
    private static String componentKeyName(Object key) {
        if (key == null) return "";
        String text = String.valueOf(key);
        if (text.contains(":")) return text;
        try {
            Class<?> registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            Object registry = registries.getField("DATA_COMPONENT_TYPE").get(null);
            Object registryKey = oneArg(registry, "getKey", key);
            if (registryKey != null) return String.valueOf(registryKey);
        } catch (Throwable ignored) {
        }
        return text;
    }

    /**
     * Tries the value itself, then each conventional accessor in the listed order, then
     * keyword-gated text. When several accessors yield ids, the earliest name in the list wins.
     */
    private static String resourceFromValue(Object value) {
        if (value == null) return null;
        String out = stringResource(value);
        if (valid(out)) return out;
        for (String methodName : new String[]{"id", "getId", "location", "getLocation", "key", "getKey", "name", "getName", "value", "getValue"}) {
            Object nested = noArg(value, methodName);
            out = stringResource(nested);
            if (valid(out)) return out;
            out = explicitId(String.valueOf(nested));
            if (valid(out)) return out;
        }
        out = contextualResource(String.valueOf(value));
        return out;
    }

    /**
     * Stops at null, beyond depth 6, or on an object already seen by identity. seen is shared by
     * all branches of one top-level call, so each object is explored at most once. context is the
     * key or method name that led here, and it gates the looser match below.
     */
    private static String deep(Object root, IdentityHashMap<Object, Boolean> seen, int depth, String context) {
        if (root == null || depth > 6 || seen.put(root, Boolean.TRUE) != null) return null;
        String direct = explicitId(String.valueOf(root));
        if (valid(direct)) return direct;

        // The last test requires the whole context to equal Id, unlike the substring tests before
        // it.
        boolean singularContext = context != null && (context.toLowerCase(Locale.ROOT).contains("singular") || context.toLowerCase(Locale.ROOT).contains("avaritia") || context.toLowerCase(Locale.ROOT).contains("custom_data") || context.equalsIgnoreCase("Id"));
        if (singularContext) {
            String ident = resourceFromSimple(root);
            if (valid(ident)) return ident;
        }

        if (root instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                Object value = entry.getValue();
                // A key equal to Id, ignoring case, gets a direct resource read before recursion.
                // Every key becomes its child's context.
                if (key.equalsIgnoreCase("Id")) {
                    String id = stringResource(value);
                    if (valid(id)) return id;
                }
                String nested = deep(value, seen, depth + 1, key);
                if (valid(nested)) return nested;
            }
        }

        if (root instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                // Items have no key of their own, so they inherit the parent's context.
                String nested = deep(item, seen, depth + 1, context);
                if (valid(nested)) return nested;
            }
        }

        if (root instanceof Optional<?> optional && optional.isPresent()) {
            String nested = deep(optional.get(), seen, depth + 1, context);
            if (valid(nested)) return nested;
        }

        // Follow only no-arg getters whose names suggest component, data, tag, id or key content
        for (Method method : allMethods(root.getClass())) {
            // Void and primitive returns cannot hold an id, so only object-returning getters are
            // followed.
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class || method.getReturnType().isPrimitive()) continue;
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (!(name.contains("component") || name.contains("data") || name.contains("tag") || name.equals("value") || name.equals("getvalue") || name.equals("id") || name.equals("getid") || name.equals("location") || name.equals("getlocation") || name.equals("key") || name.equals("getkey"))) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object value = method.invoke(root);
                // The method name becomes the context. Only getters whose names contain a keyword,
                // or are exactly id, unlock resourceFromSimple one level down.
                String nested = deep(value, seen, depth + 1, method.getName());
                if (valid(nested)) return nested;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static String resourceFromSimple(Object value) {
        if (value == null) return null;
        String out = stringResource(value);
        if (valid(out)) return out;
        return contextualResource(String.valueOf(value));
    }

    /**
     * Returns the first capture that valid accepts. Uppercase captures and the two excluded
     * generic ids are skipped in favour of later matches.
     */
    private static String explicitId(String text) {
        if (text == null) return null;
        Matcher m = EXPLICIT_ID.matcher(text);
        while (m.find()) {
            if (valid(m.group(1))) return m.group(1);
        }
        return null;
    }

    private static String contextualResource(String text) {
        if (text == null) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        // The keyword test uses substrings, so any text containing the letters id anywhere
        // qualifies, including text with the word valid.
        if (!(lower.contains("singular") || lower.contains("avaritia") || lower.contains("custom_data") || lower.contains("id"))) return null;
        Matcher m = RESOURCE.matcher(text);
        String last = null;
        // Keeps the last acceptable token rather than the first. For text holding a:x and then
        // b:y, b:y is returned.
        while (m.find()) {
            String value = clean(m.group(1));
            if (valid(value) && !value.equals("minecraft:custom_data") && !value.equals("avaritia:singularity")) {
                last = value;
            }
        }
        return last;
    }

    /**
     * Unwraps an Optional recursively. It accepts the whole cleaned text if it is already an id,
     * and otherwise returns the first acceptable token inside it.
     */
    private static String stringResource(Object value) {
        if (value == null) return null;
        if (value instanceof Optional<?> optional) return optional.isPresent() ? stringResource(optional.get()) : null;
        String text = clean(String.valueOf(value));
        if (valid(text)) return text;
        Matcher m = RESOURCE.matcher(text);
        while (m.find()) {
            String found = clean(m.group(1));
            if (valid(found)) return found;
        }
        return null;
    }

    /**
     * Accepts only lowercase namespace:path after trimming and quote stripping, with the path also
     * allowed to contain slashes. The two generic ids are excluded so they never shadow a specific
     * one. For example, "mod:iron" in quotes is valid, but Mod:Iron is not.
     */
    private static boolean valid(String value) {
        if (value == null) return false;
        value = clean(value);
        return value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") && !value.equals("avaritia:singularity") && !value.equals("minecraft:custom_data");
    }

    private static String clean(String value) {
        if (value == null) return null;
        String out = value.trim();
        // Repeatedly strips matching outer quote pairs, so a double-quoted id wrapped again in
        // single quotes ends up bare. A lone or mismatched quote is left in place.
        while (out.length() >= 2 && ((out.startsWith("\"") && out.endsWith("\"")) || (out.startsWith("'") && out.endsWith("'")))) {
            out = out.substring(1, out.length() - 1).trim();
        }
        return out;
    }

    private static Object firstNonNull(Object... values) {
        for (Object value : values) if (value != null) return value;
        return null;
    }

    /**
     * Gathers declared methods, including non-public ones, from the class and each superclass,
     * stopping before Object. Interface methods that are not overridden are not included.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> out = new ArrayList<>();
        Class<?> cursor = type;
        while (cursor != null && cursor != Object.class) {
            try {
                Collections.addAll(out, cursor.getDeclaredMethods());
            } catch (Throwable ignored) {
            }
            cursor = cursor.getSuperclass();
        }
        return out;
    }

    /**
     * Searches declared methods up the hierarchy so private ones are found, moving to the
     * superclass only on NoSuchMethodException. Any other failure, including an exception thrown
     * by the invoked method, returns null at once.
     */
    private static Object noArg(Object target, String name) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        // This public lookup is reached only when no class in the chain declares the name. It also
        // covers inherited interface methods.
        try {
            return target.getClass().getMethod(name).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Invokes the first one-argument method with this name whose parameter accepts arg, searching
     * declared methods up the hierarchy and then public ones. A null arg passes the type check for
     * any parameter. If an invocation throws, the next candidate is tried, and the result is null
     * when none succeeds.
     */
    private static Object oneArg(Object target, String name, Object arg) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                Class<?> param = method.getParameterTypes()[0];
                if (arg != null && !param.isAssignableFrom(arg.getClass()) && !param.isInstance(arg)) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(target, arg);
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        try {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                Class<?> param = method.getParameterTypes()[0];
                if (arg != null && !param.isAssignableFrom(arg.getClass()) && !param.isInstance(arg)) continue;
                try {
                    return method.invoke(target, arg);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
