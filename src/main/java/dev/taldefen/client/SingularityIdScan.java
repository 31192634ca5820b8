/*
 * Pulls a namespaced id (namespace:path) stored under an Id key out of an item stack object,
 * reaching the stack only through reflection. singularityId tries three sources in order: the
 * DataComponents.CUSTOM_DATA component, the stack's component map, and then a bounded walk over
 * the object graph. Every candidate must pass valid, which requires a lowercase namespace:path and
 * rejects avaritia:singularity itself. Any reflection failure simply moves on to the next source,
 * and null means nothing valid was found.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SingularityIdScan {
    /**
     * Matches Id, "Id" or 'Id' in any case, followed by : or = and an optional quote, and captures
     * the resource. For {Id:"mod:core"} it captures mod:core. (?i) also lets uppercase captures
     * through, but valid then rejects them.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("(?i)(?:\\bId\\b|\\\"Id\\\"|'Id')\\s*[:=]\\s*[\\\"']?([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /**
     * Has no (?i), so it matches only lowercase runs.
     */
    private static final Pattern RESOURCE = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");

    private SingularityIdScan() {
    }

    public static String singularityId(Object stack) {
        if (stack == null) return null;
        String id = customDataId(stack);
        if (valid(id)) return id;
        id = componentMapId(stack);
        if (valid(id)) return id;
        // Each scan starts at depth 0 with a fresh identity map.
        id = deepFind(stack, new IdentityHashMap<>(), 0, null);
        return valid(id) ? id : null;
    }

    private static String customDataId(Object stack) {
        try {
            // If this class or field cannot be loaded, the catch returns null and the next source
            // is tried.
            Class<?> components = Class.forName("net.minecraft.core.component.DataComponents");
            Field customData = components.getField("CUSTOM_DATA");
            Object key = customData.get(null);
            Object component = invokeOneArg(stack, "get", key);
            if (component == null) return null;

            String id = idFromObject(component);
            if (valid(id)) return id;

            // Accessors that do not exist give null through invokeNoArg, and idFromTag(null) is
            // null, so the loop goes on to the next name.
            for (String methodName : new String[]{"copyTag", "getUnsafe", "tag", "getTag"}) {
                Object tag = invokeNoArg(component, methodName);
                id = idFromTag(tag);
                if (valid(id)) return id;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String componentMapId(Object stack) {
        // An exception thrown for one accessor name skips only that name.
        for (String methodName : new String[]{"getComponents", "getComponentsPatch", "getComponentPatch", "getPatch"}) {
            try {
                Object components = invokeNoArg(stack, methodName);
                if (components == null) continue;

                String id = idFromObject(components);
                if (valid(id)) return id;

                Object entrySet = invokeNoArg(components, "entrySet");
                if (entrySet instanceof Iterable<?>) {
                    for (Object entry : (Iterable<?>) entrySet) {
                        Object key = invokeNoArg(entry, "getKey");
                        Object value = invokeNoArg(entry, "getValue");
                        // The key text gates only the toString fallback. An id read through
                        // idFromTag is accepted under any key.
                        String keyText = String.valueOf(key).toLowerCase(Locale.ROOT);

                        id = idFromTag(value);
                        if (valid(id)) return id;

                        id = idFromObject(value);
                        if (valid(id) && (keyText.contains("custom_data") || keyText.contains("singular") || keyText.contains("id"))) {
                            return id;
                        }
                    }
                }

                if (components instanceof Iterable<?>) {
                    for (Object value : (Iterable<?>) components) {
                        id = idFromTag(value);
                        if (valid(id)) return id;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries getString("Id") first, then get("Id"), and finally a regex over the tag's string form.
     */
    private static String idFromTag(Object tag) {
        if (tag == null) return null;
        try {
            Object got = invokeOneArg(tag, "getString", "Id");
            String id = unwrapString(got);
            if (valid(id)) return id;
        } catch (Throwable ignored) {
        }
        try {
            Object got = invokeOneArg(tag, "get", "Id");
            String id = unwrapString(got);
            if (valid(id)) return id;
        } catch (Throwable ignored) {
        }
        return idFromObject(tag);
    }

    private static String idFromObject(Object object) {
        if (object == null) return null;
        String text = String.valueOf(object);
        Matcher matcher = ID_PATTERN.matcher(text);
        // Only the first match is checked. If its capture fails valid, later matches in the text
        // are not tried.
        if (matcher.find() && valid(matcher.group(1))) return matcher.group(1);
        return null;
    }

    /**
     * depth > 5 stops the walk, so levels 0 to 5 are visited. The identity map breaks cycles, and
     * it also skips an object that is reached a second time by another path.
     */
    private static String deepFind(Object value, IdentityHashMap<Object, Boolean> visited, int depth, String hintedKey) {
        if (value == null || depth > 5) return null;
        if (visited.put(value, Boolean.TRUE) != null) return null;

        String id = idFromTag(value);
        if (valid(id)) return id;

        if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                Object nested = entry.getValue();
                // An entry keyed "Id" in any case is read directly before its value is walked.
                if (key.equalsIgnoreCase("Id")) {
                    String candidate = unwrapString(nested);
                    if (valid(candidate)) return candidate;
                }
                id = deepFind(nested, visited, depth + 1, key);
                if (valid(id)) return id;
            }
        }

        if (value instanceof Iterable<?>) {
            for (Object nested : (Iterable<?>) value) {
                id = deepFind(nested, visited, depth + 1, hintedKey);
                if (valid(id)) return id;
            }
        }

        if (value instanceof Optional<?> && ((Optional<?>) value).isPresent()) {
            id = deepFind(((Optional<?>) value).get(), visited, depth + 1, hintedKey);
            if (valid(id)) return id;
        }

        // Considers only no-argument methods with a non-primitive return type whose name contains
        // component, data or tag, or is exactly value, getvalue or getkey. getDeclaredMethods
        // gives no set order, so with several candidates the id found can depend on that order.
        for (Method method : allMethods(value.getClass())) {
            if (method.getParameterCount() != 0) continue;
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (!(name.contains("component") || name.contains("data") || name.contains("tag")
                    || name.equals("value") || name.equals("getvalue") || name.equals("getkey"))) continue;
            if (method.getReturnType() == void.class || method.getReturnType().isPrimitive()) continue;
            try {
                method.setAccessible(true);
                Object nested = method.invoke(value);
                id = deepFind(nested, visited, depth + 1, method.getName());
                if (valid(id)) return id;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Methods of subclasses come before those of superclasses, and Object is excluded. An
     * overridden method appears once for each class that declares it.
     */
    private static List<Method> allMethods(Class<?> type) {
        ArrayList<Method> methods = new ArrayList<>();
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Collections.addAll(methods, current.getDeclaredMethods());
            } catch (Throwable ignored) {
            }
            current = current.getSuperclass();
        }
        return methods;
    }

    /**
     * The first declared method with this name found up the hierarchy is used. If calling it
     * throws, null is returned without trying further. getMethod then covers public methods that
     * were not found among the declared ones, such as interface defaults.
     */
    private static Object invokeNoArg(Object target, String name) {
        if (target == null) return null;
        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        try {
            Method method = target.getClass().getMethod(name);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the first method with this name and one parameter whose type accepts arg, and a null
     * arg fits any parameter. If a call throws, the next candidate is tried. A method that returns
     * null looks the same as no match.
     */
    private static Object invokeOneArg(Object target, String name, Object arg) {
        if (target == null) return null;
        Class<?> current = target.getClass();
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                Class<?> paramType = method.getParameterTypes()[0];
                if (arg != null && !paramType.isAssignableFrom(arg.getClass()) && !paramType.isInstance(arg)) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(target, arg);
                } catch (Throwable ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * A String is cleaned, an Optional is unwrapped recursively, and anything else yields the
     * first valid lowercase resource in its toString, or else the cleaned text.
     */
    private static String unwrapString(Object object) {
        if (object == null) return null;
        if (object instanceof String) return clean((String) object);
        if (object instanceof Optional<?>) {
            Optional<?> optional = (Optional<?>) object;
            return optional.isPresent() ? unwrapString(optional.get()) : null;
        }
        String text = String.valueOf(object);
        Matcher matcher = RESOURCE.matcher(text);
        while (matcher.find()) {
            String resource = matcher.group(1);
            if (valid(resource)) return resource;
        }
        return clean(text);
    }

    private static String clean(String value) {
        if (value == null) return null;
        String out = value.trim();
        // Matching outer quotes are stripped repeatedly. For example, "'mod:a'" becomes mod:a,
        // while "mod:a' is left unchanged because its ends differ.
        while (out.length() >= 2 && ((out.startsWith("\"") && out.endsWith("\"")) || (out.startsWith("'") && out.endsWith("'")))) {
            out = out.substring(1, out.length() - 1).trim();
        }
        return out;
    }

    private static boolean valid(String id) {
        if (id == null) return false;
        id = clean(id);
        // Neither character class allows a colon, so the id holds exactly one. Rejecting the bare
        // avaritia:singularity lets the search keep looking for a more specific id.
        return id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") && !id.equals("avaritia:singularity");
    }
}
