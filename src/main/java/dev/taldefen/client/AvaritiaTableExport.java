/*
 * Builds a KubeJS server script for an Avaritia crafting-table recipe from the custom recipe
 * editor's state, and writes it into the game directory's kubejs/server_scripts folder. A left
 * click on a 96x20 area near the bottom-right corner of the screen starts the export, but only
 * while the editor's customMode is 1. The screen's outer bounds, the recipe fields and the
 * editor's helper methods are all reached through name-based lookups. The exporter checks the
 * recipe ID, the output and the ingredients, then turns the grid into a shaped pattern with one
 * letter per distinct item expression. It reports the outcome through the editor's status method
 * and mirrors it into EditorOverlay's status fields.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exports the Avaritia table recipe held in CustomRecipeEditor's static fields as a KubeJS server
 * script. All access goes through reflection by member name, so renaming any of those members
 * breaks export at runtime, not at compile time.
 */
public final class AvaritiaTableExport {
    private static boolean shapelessRecipe = false;

    private AvaritiaTableExport() {
    }

    public static void afterRender(Object screen, Object graphics, int mouseX, int mouseY) {
    }

    /**
     * Returns true when the click is consumed. That happens when the export area is hit, whatever
     * the export's outcome, and also when any throwable occurs, so a failed export still swallows
     * the click. A null screen, a button other than 0, or a customMode other than 1 returns false
     * without reading the screen's bounds.
     */
    public static boolean handleMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        if (screen == null || button != 0) {
            return false;
        }
        try {
            Class<?> editor = CustomRecipeEditor.class;
            if (staticInt(editor, "customMode") != 1) {
                return false;
            }
            int left = intField(screen, "outerX");
            int top = intField(screen, "outerY");
            int width = intField(screen, "outerW");
            int height = intField(screen, "outerH");
            // The area starts 104 px in from the right edge and 27 px up from the bottom. Example:
            // outer box at (10,20) sized 400x300 gives left 10+400-104=306 and top 20+300-27=293,
            // so x in [306,402) and y in [293,313) hit.
            if (contains(mouseX, mouseY, left + width - 104, top + height - 27, 96, 20)) {
                exportAvaritiaRecipe(screen, editor);
                return true;
            }
        } catch (Throwable error) {
            setStatusSafely("Export failed - " + error.getClass().getSimpleName());
            System.err.println("[KRD v1.1] Re:Avaritia export failed");
            error.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive whitelist of status texts. "exported", "export failed" and "already exists"
     * match anywhere in the message, some phrases must be a prefix, and the three "add ..."
     * messages must match exactly. Null or blank text returns false.
     */
    public static boolean allowStatus(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String text = message.toLowerCase(Locale.ROOT);
        return text.contains("exported")
                || text.contains("export failed")
                || text.contains("already exists")
                || text.startsWith("recipe id must look like")
                || text.equals("add an input item first")
                || text.equals("add an output item first")
                || text.equals("add at least one ingredient")
                || text.startsWith("time cost must be")
                || text.startsWith("input count must be");
    }

    /**
     * ID, output and ingredients are checked before any script text is built. Each failed check
     * sets a status and returns without touching the disk, and any exception propagates to
     * handleMouseClicked.
     */
    private static void exportAvaritiaRecipe(Object screen, Class<?> editor) throws Exception {
        // The raw avaritiaRecipeId is passed through normalizeRecipeId first, so the colon check
        // below sees the normalized form.
        String recipeId = (String) invokeStatic(editor, "normalizeRecipeId", new Class<?>[]{String.class},
                get(editor, "avaritiaRecipeId"));
        // Any text containing a colon passes, e.g. "kubejs:my_sword"; "my_sword" alone is
        // rejected.
        if (recipeId == null || recipeId.isEmpty() || !recipeId.contains(":")) {
            setStatus(editor, "Recipe ID must look like kubejs:recipe_name");
            return;
        }

        Object output = get(editor, "avaritiaOutput");
        if ((Boolean) invokeStatic(editor, "isEmpty", new Class<?>[]{Object.class, Object.class}, screen, output)) {
            setStatus(editor, "Add an output item first");
            return;
        }

        // AVARITIA_INPUTS is a flat array with a row stride of 9. Only the top-left size x size
        // block is read, with size taken from activeGridSize.
        Object[] inputs = (Object[]) get(editor, "AVARITIA_INPUTS");
        int size = ((Number) invokeStatic(editor, "activeGridSize", new Class<?>[0])).intValue();
        List<Object> used = collectStacks(screen, editor, inputs, size);
        if (used.isEmpty()) {
            setStatus(editor, "Add at least one ingredient");
            return;
        }

        // An amount of 0 or less becomes 1, and stackExpression adds a count only when it is above
        // 1.
        int outputCount = Math.max(1, ((Number) get(editor, "avaritiaOutputAmount")).intValue());
        int tier = ((Number) get(editor, "avaritiaTier")).intValue();
        String outputExpr = stackExpression(screen, editor, output, true, outputCount);

        StringBuilder script = new StringBuilder();
        script.append("ServerEvents.recipes(event => {\n");
        // A null here fails on unboxing and ends in the "Export failed" path. When originalId is
        // null or blank, the removal targets recipeId, so the script removes any avaritia table
        // recipe that already has the new ID.
        Boolean remove = (Boolean) get(editor, "avaritiaRemoveOriginal");
        if (remove) {
            String originalId = (String) get(editor, "avaritiaOriginalId");
            String target = originalId == null || originalId.isBlank() ? recipeId : originalId;
            script.append("  event.remove({ id: '").append(escapeJs(target)).append("', type: 'avaritia:crafting_table_recipe' })\n");
        }
        script.append("  const { avaritia } = event.recipes\n");

        if (shapelessRecipe) {
            script.append("  avaritia.shapeless_table(\n");
            script.append("    ").append(outputExpr).append(",\n");
            script.append("    ").append(tier).append(",\n");
            script.append("    [\n");
            for (int i = 0; i < used.size(); i++) {
                script.append("      ").append(stackExpression(screen, editor, used.get(i), false, 1));
                if (i + 1 < used.size()) {
                    script.append(',');
                }
                script.append('\n');
            }
            script.append("    ]\n");
            script.append("  ).id('").append(escapeJs(recipeId)).append("')\n");
        } else {
            PatternData pattern = buildPattern(screen, editor, inputs, size);
            if (pattern == null) {
                setStatus(editor, "Add at least one ingredient");
                return;
            }
            // Shaped arguments are emitted in this order: tier, output expression, pattern rows,
            // then the key map.
            script.append("  avaritia.shaped_table(\n");
            script.append("    ").append(tier).append(",\n");
            script.append("    ").append(outputExpr).append(",\n");
            script.append("    [\n");
            // Each row has exactly size characters, with a space for each empty cell; rows are not
            // trimmed.
            for (String row : pattern.rows) {
                script.append("      '").append(escapeJs(row)).append("',\n");
            }
            script.append("    ],\n");
            script.append("    {\n");
            // Counts the emitted entries so that a comma goes between entries but not after the
            // last one.
            int key = 0;
            for (Map.Entry<Character, Object> entry : pattern.keys.entrySet()) {
                // Keys past 'Z', such as '[' or a backslash, are no JS names, so they are quoted.
                char symbol = entry.getKey();
                script.append("      ").append(Character.isLetter(symbol) ? String.valueOf(symbol) : "'" + escapeJs(String.valueOf(symbol)) + "'").append(": ")
                        .append(stackExpression(screen, editor, entry.getValue(), false, 1));
                key++;
                if (key < pattern.keys.size()) {
                    script.append(',');
                }
                script.append('\n');
            }
            script.append("    }\n");
            script.append("  ).id('").append(escapeJs(recipeId)).append("')\n");
        }
        script.append("})\n");

        // createDirectories builds the whole kubejs/server_scripts chain if it is missing and does
        // nothing if it exists.
        Path scriptsDir = gameDirectory(editor).resolve("kubejs").resolve("server_scripts");
        Files.createDirectories(scriptsDir);
        // Colons and slashes become underscores, e.g. "kubejs:tools/my_sword" gives
        // "kubejs_tools_my_sword.js".
        String fileName = recipeId.replace(':', '_').replace('/', '_') + ".js";
        Path file = scriptsDir.resolve(fileName);
        // The exists check gives the message early. CREATE_NEW also refuses a file that appears
        // between the check and the write, and that case is caught below with the same message, so
        // an existing script is never overwritten.
        if (Files.exists(file)) {
            setStatus(editor, "File already exists: " + file.getFileName());
            return;
        }
        try {
            Files.writeString(file, script.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException exists) {
            setStatus(editor, "File already exists: " + file.getFileName());
            return;
        }
        // An empty or non-regular file after writing is thrown as an error, which
        // handleMouseClicked reports as "Export failed".
        if (!Files.isRegularFile(file) || Files.size(file) <= 0L) {
            throw new IllegalStateException("The exported script was not created");
        }

        setStatus(editor, "Exported successfully: " + file.getFileName());
    }

    /**
     * Row-major scan of the active block that keeps every non-empty stack. The exporter uses the
     * result to reject an empty grid.
     */
    private static List<Object> collectStacks(Object screen, Class<?> editor, Object[] inputs, int size) throws Exception {
        List<Object> result = new ArrayList<>();
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                Object stack = inputs[row * 9 + col];
                if (!(Boolean) invokeStatic(editor, "isEmpty", new Class<?>[]{Object.class, Object.class}, screen, stack)) {
                    result.add(stack);
                }
            }
        }
        return result;
    }

    /**
     * Letters are handed out in first-seen row-major order: 'A' for the first distinct identity,
     * then 'B', and so on. Example, a 2x2 grid with iron at (0,0) and (1,1) and gold at (0,1):
     * iron gets A, gold gets B, and (1,0) is empty, so rows are "AB" and " A" with keys A->iron,
     * B->gold.
     */
    private static PatternData buildPattern(Object screen, Class<?> editor, Object[] inputs, int size) throws Exception {
        LinkedHashMap<String, Character> ids = new LinkedHashMap<>();
        LinkedHashMap<Character, Object> keys = new LinkedHashMap<>();
        String[] rows = new String[size];
        for (int row = 0; row < size; row++) {
            StringBuilder line = new StringBuilder();
            for (int col = 0; col < size; col++) {
                Object stack = inputs[row * 9 + col];
                if ((Boolean) invokeStatic(editor, "isEmpty", new Class<?>[]{Object.class, Object.class}, screen, stack)) {
                    line.append(' ');
                    continue;
                }
                String id = stackIdentity(screen, editor, stack);
                Character key = ids.get(id);
                // keys stores the first stack seen for each identity, and LinkedHashMap keeps
                // insertion order, so the script lists keys A, B, C in order.
                if (key == null) {
                    key = (char) ('A' + ids.size());
                    ids.put(id, key);
                    keys.put(key, stack);
                }
                line.append(key);
            }
            rows[row] = line.toString();
        }
        if (ids.isEmpty()) {
            return null;
        }
        return new PatternData(rows, keys);
    }

    /**
     * The identity is the expression without a count. Stacks that differ only in count share a
     * letter, while singularities whose type is found stay apart because the type is part of the
     * expression.
     */
    private static String stackIdentity(Object screen, Class<?> editor, Object stack) throws Exception {
        return stackExpression(screen, editor, stack, false, 1);
    }

    /**
     * Produces one of three forms: a singularity component string (with .withCount(n) when a count
     * above 1 is requested), Item.of('id', n), or plain 'id'. Example: minecraft:diamond with
     * count 4 gives Item.of('minecraft:diamond', 4), and with count 1 gives 'minecraft:diamond'.
     * When SingularityIds returns null, a singularity falls back to the plain forms.
     */
    private static String stackExpression(Object screen, Class<?> editor, Object stack, boolean includeCount, int count) throws Exception {
        String id = (String) invokeStatic(editor, "stackId", new Class<?>[]{Object.class, Object.class}, screen, stack);
        if ("avaritia:singularity".equals(id)) {
            String singularity = SingularityIds.singularityId(stack);
            if (singularity != null) {
                String expr = "'avaritia:singularity[avaritia:singularity_id=\"" + escapeJs(singularity) + "\"]'";
                return includeCount && count > 1 ? expr + ".withCount(" + count + ")" : expr;
            }
        }
        if (includeCount && count > 1) {
            return "Item.of('" + escapeJs(id) + "', " + count + ")";
        }
        return "'" + escapeJs(id) + "'";
    }

    private static String singularityId(Object stack) {
        if (stack == null) {
            return null;
        }
        try {
            Method getComponents = stack.getClass().getMethod("getComponents");
            Object components = getComponents.invoke(stack);
            String fromComponents = singularityIdFromObject(components);
            if (fromComponents != null) {
                return fromComponents;
            }
            if (components != null) {
                try {
                    Method entrySet = components.getClass().getMethod("entrySet");
                    Object entries = entrySet.invoke(components);
                    if (entries instanceof Iterable<?> iterable) {
                        for (Object entry : iterable) {
                            String fromEntry = singularityIdFromComponentEntry(entry);
                            if (fromEntry != null) {
                                return fromEntry;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                if (components instanceof Iterable<?> iterable) {
                    for (Object entry : iterable) {
                        String fromEntry = singularityIdFromComponentEntry(entry);
                        if (fromEntry != null) {
                            return fromEntry;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            Class<?> components = Class.forName("net.minecraft.core.component.DataComponents");
            Field customData = components.getField("CUSTOM_DATA");
            Object componentType = customData.get(null);
            Method get = findCompatibleOneArgMethod(stack.getClass(), "get", componentType);
            if (get != null) {
                Object value = get.invoke(stack, componentType);
                String fromValue = singularityIdFromObject(value);
                if (fromValue != null) {
                    return fromValue;
                }
                if (value != null) {
                    for (String copyName : new String[]{"copyTag", "getUnsafe"}) {
                        try {
                            Method method = value.getClass().getMethod(copyName);
                            Object copied = method.invoke(value);
                            String fromCopied = singularityIdFromObject(copied);
                            if (fromCopied != null) {
                                return fromCopied;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        for (String methodName : new String[]{"getComponentsPatch", "getComponentPatch", "getPatch"}) {
            try {
                Method method = stack.getClass().getMethod(methodName);
                Object value = method.invoke(stack);
                String fromValue = singularityIdFromObject(value);
                if (fromValue != null) {
                    return fromValue;
                }
            } catch (Throwable ignored) {
            }
        }

        return singularityIdFromObject(stack);
    }

    private static Method findCompatibleOneArgMethod(Class<?> owner, String name, Object firstArg) {
        Class<?> current = owner;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (firstArg == null || parameterType.isInstance(firstArg) || parameterType.isAssignableFrom(firstArg.getClass())) {
                    try {
                        method.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    private static String singularityIdFromComponentEntry(Object entry) {
        if (entry == null) {
            return null;
        }
        try {
            Method keyMethod = entry.getClass().getMethod("getKey");
            Method valueMethod = entry.getClass().getMethod("getValue");
            Object key = keyMethod.invoke(entry);
            Object value = valueMethod.invoke(entry);
            String keyText = String.valueOf(key);
            String fromValue = findSingularityId(String.valueOf(value));
            if (fromValue != null) {
                return fromValue;
            }
            if (keyText.toLowerCase(Locale.ROOT).contains("singular")) {
                String resource = findResourceId(String.valueOf(value));
                if (resource != null && !resource.equals("avaritia:singularity")) {
                    return resource;
                }
            }
        } catch (Throwable ignored) {
        }
        return singularityIdFromObject(entry);
    }

    private static String singularityIdFromObject(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        String direct = findSingularityId(text);
        if (direct != null) {
            return direct;
        }
        Pattern keyed = Pattern.compile("(?i)(?:avaritia:)?singularity[_ .-]*id\\s*[:=]\\s*[\\\"']?([a-z0-9_.-]+:[a-z0-9_./-]+)");
        Matcher matcher = keyed.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String findSingularityId(String text) {
        if (text == null) {
            return null;
        }
        Pattern id = Pattern.compile("(?i)(?:\\bId\\b|\\\"Id\\\"|'Id')\\s*[:=]\\s*[\\\"']?([a-z0-9_.-]+:[a-z0-9_./-]+)");
        Matcher matcher = id.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String findResourceId(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)").matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Prefers FMLPaths.GAMEDIR. Any reflective failure there is swallowed and
     * CustomRecipeEditor.gameDirectory() is tried next; if neither yields a Path, this throws.
     */
    private static Path gameDirectory(Class<?> editor) throws Exception {
        try {
            Class<?> paths = Class.forName("net.neoforged.fml.loading.FMLPaths");
            Field gameDir = paths.getDeclaredField("GAMEDIR");
            Object path = gameDir.get(null);
            Object value = path.getClass().getMethod("get").invoke(path);
            if (value instanceof Path p) {
                return p;
            }
        } catch (Throwable ignored) {
        }
        Object value = invokeStatic(editor, "gameDirectory", new Class<?>[0]);
        if (value instanceof Path p) {
            return p;
        }
        throw new IllegalStateException("Could not find game directory");
    }

    /**
     * Used on the catch path so that a failure while reporting the error cannot escape the click
     * handler.
     */
    private static void setStatusSafely(String text) {
        try {
            setStatus(CustomRecipeEditor.class, text);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Exceptions from the editor's status call propagate, but mirroring into EditorOverlay is
     * best-effort. The mirrored text shows for 3200 ms and is flagged as success only when it
     * contains "exported", e.g. "Exported successfully: x.js".
     */
    private static void setStatus(Class<?> editor, String text) throws Exception {
        invokeStatic(editor, "status", new Class<?>[]{String.class}, text);
        // Mirror the message into EditorOverlay's status display fields.
        try {
            Class<?> owner = EditorOverlay.class;
            Field textField = findField(owner, "statusText");
            textField.setAccessible(true);
            textField.set(null, text);

            Field untilField = findField(owner, "statusUntil");
            untilField.setAccessible(true);
            untilField.setLong(null, System.currentTimeMillis() + 3200L);

            Field successField = findField(owner, "statusSuccess");
            successField.setAccessible(true);
            successField.setBoolean(null, text.toLowerCase(Locale.ROOT).contains("exported"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. Example: a'b\c becomes a\'b\\c. Null becomes the empty string.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The parameter types must match the declaration exactly, and an exception thrown by the
     * target arrives wrapped in InvocationTargetException.
     */
    private static Object invokeStatic(Class<?> owner, String methodName, Class<?>[] params, Object... args) throws Exception {
        Method method = findMethod(owner, methodName, params);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static Object get(Class<?> owner, String fieldName) throws Exception {
        Field field = findField(owner, fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    private static int staticInt(Class<?> owner, String fieldName) throws Exception {
        return ((Number) get(owner, fieldName)).intValue();
    }

    /**
     * Reads an instance field of the screen object. The superclass search lets it find fields
     * declared in a parent screen class.
     */
    private static int intField(Object owner, String fieldName) throws Exception {
        Field field = findField(owner.getClass(), fieldName);
        field.setAccessible(true);
        return ((Number) field.get(owner)).intValue();
    }

    /**
     * getDeclaredField also sees private fields but only those of one class, so the loop climbs
     * superclasses until Object's parent, null, and then throws.
     */
    private static Field findField(Class<?> owner, String fieldName) throws NoSuchFieldException {
        Class<?> current = owner;
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    private static Method findMethod(Class<?> owner, String methodName, Class<?>[] params) throws NoSuchMethodException {
        Class<?> current = owner;
        while (current != null) {
            try {
                return current.getDeclaredMethod(methodName, params);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Half-open rectangle: the left and top edges count as inside, the right and bottom edges do
     * not.
     */
    private static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * rows holds one string per grid row, and keys maps each letter to the first stack that
     * produced it.
     */
    private record PatternData(String[] rows, LinkedHashMap<Character, Object> keys) {
    }
}
