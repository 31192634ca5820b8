package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adds a "Remove original recipe" checkbox to the screen, one per mode, reached entirely through
 * reflection. Every screen and logic member is looked up by name at call time.
 */
public final class Test36Patch {
    private static final int MODE_COUNT = 3;
    /**
     * Weak keys let a screen's state be dropped once nothing else references that screen.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private Test36Patch() {
    }

    public static void draw(Object screen, Object graphics) {
        try {
            int mode = currentMode();
            // Any mode outside 0..2 draws nothing. State arrays hold exactly MODE_COUNT entries.
            if (mode < 0 || mode >= MODE_COUNT) {
                return;
            }
            State state = stateFor(screen);
            syncImportedId(screen, mode, state);
            // The checkbox only appears once the importer has recorded a non-blank original id for
            // this mode.
            if (state.originalIds[mode] == null || state.originalIds[mode].isBlank()) {
                return;
            }
            int[] position = checkboxPosition(screen, mode);
            int x = position[0];
            int y = position[1];
            int size = 11;
            // The hover area is 190x14, which covers the 11x11 box and its label, so hovering or
            // clicking the text counts too.
            boolean hovered = contains(intField(screen, "lastMouseX"), intField(screen, "lastMouseY"), x, y, 190, 14);
            fill(screen, graphics, x, y, x + size, y + size, 0xFF111820);
            outline(screen, graphics, x, y, size, size, hovered ? 0xFF8CCCFF : 0xFF6B7798);
            if (state.removeOriginal[mode]) {
                // The inset of 3 on each side of an 11px box gives a 5x5 tick square.
                fill(screen, graphics, x + 3, y + 3, x + size - 3, y + size - 3, 0xFF4F8FC8);
                text(screen, graphics, "X", x + 3, y + 2, 0xFFFFFFFF);
            }
            text(screen, graphics, "Remove original recipe", x + 17, y + 2, hovered ? 0xFFFFFFFF : 0xFFE0E0E0);
        } catch (Throwable error) {
            log("Could not draw Remove original recipe checkbox", error);
        }
    }

    public static boolean handleMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        // Only the primary button (0) toggles the checkbox.
        if (button != 0) {
            return false;
        }
        try {
            int mode = currentMode();
            if (mode < 0 || mode >= MODE_COUNT) {
                return false;
            }
            State state = stateFor(screen);
            syncImportedId(screen, mode, state);
            if (state.originalIds[mode] == null || state.originalIds[mode].isBlank()) {
                return false;
            }
            int[] position = checkboxPosition(screen, mode);
            if (!contains((int) mouseX, (int) mouseY, position[0], position[1], 190, 14)) {
                return false;
            }
            state.removeOriginal[mode] = !state.removeOriginal[mode];
            // Unticking clears the importer's id for this mode, and ticking writes it back. The
            // importer map therefore holds an id only while removal is wanted.
            setImportedId(screen, mode, state.removeOriginal[mode] ? state.originalIds[mode] : null);
            return true;
        } catch (Throwable error) {
            log("Could not toggle Remove original recipe checkbox", error);
            return false;
        }
    }

    public static boolean isRemoveOriginalEnabled(Object screen, int mode) {
        if (mode < 0 || mode >= MODE_COUNT) {
            return false;
        }
        State state = stateFor(screen);
        try {
            syncImportedId(screen, mode, state);
        } catch (Throwable ignored) {
            // Fall back to the last known state.
        }
        return state.originalIds[mode] != null && state.removeOriginal[mode];
    }

    private static int[] checkboxPosition(Object screen, int mode) throws Exception {
        if (mode == 0 || mode == 1) {
            int recipeInputX = intField(screen, "recipeInputX");
            int recipeInputY = intField(screen, "recipeInputY");
            int slotSize = intField(screen, "recipeSlotSize");
            int slotGap = intField(screen, "recipeSlotGap");
            // Modes 0 and 1 place the checkbox 6px below three slot rows. For example, y 40, slot
            // 18, gap 2 gives 40 + 3*20 + 6 = 106.
            return new int[]{recipeInputX, recipeInputY + 3 * (slotSize + slotGap) + 6};
        }
        int centerX = intField(screen, "centerX");
        int baseY = intField(screen, "centerY");
        return new int[]{centerX + 12, baseY + 38};
    }

    private static State stateFor(Object screen) {
        synchronized (STATES) {
            // A new State starts with every mode ticked.
            return STATES.computeIfAbsent(screen, ignored -> new State());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void syncImportedId(Object screen, int mode, State state) throws Exception {
        Map<Object, String[]> ids = originalIdsMap();
        String[] current = ids.get(screen);
        // A missing entry, or an array too short for this mode, counts as no id.
        String value = current != null && mode < current.length ? current[mode] : null;
        // Only a non-blank id that is new or changed resets the toggle to ticked. A null written
        // by unticking leaves the remembered id and toggle alone.
        if (value != null && !value.isBlank()) {
            String known = state.originalIds[mode];
            if (known == null || !known.equals(value)) {
                state.originalIds[mode] = value;
                state.removeOriginal[mode] = true;
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void setImportedId(Object screen, int mode, String value) throws Exception {
        Map map = originalIdsMap();
        String[] ids = (String[]) map.get(screen);
        if (ids == null) {
            // Clearing an id that was never stored creates no empty entry.
            if (value == null) {
                return;
            }
            ids = new String[MODE_COUNT];
            map.put(screen, ids);
        }
        if (mode < ids.length) {
            // The array in the importer's map is changed in place.
            ids[mode] = value;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, String[]> originalIdsMap() throws Exception {
        Class<?> importer = Class.forName("dev.taldefen.client.Test29Import");
        Field field = findField(importer, "ORIGINAL_IDS");
        return (Map<Object, String[]>) field.get(null);
    }

    private static int currentMode() throws Exception {
        Class<?> logic = Class.forName("dev.taldefen.client.Test13Logic");
        return findField(logic, "currentMode").getInt(null);
    }

    private static int intField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    /**
     * Walks up the superclasses, so the nearest declaration of the name wins.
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
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches on name and parameter count only. Overloads with the same count in one class are not
     * told apart.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(name + "/" + parameterCount);
    }

    private static void fill(Object target, Object graphics, int minX, int minY, int maxX, int maxY, int color) throws Exception {
        Method method = findMethod(target.getClass(), "fill", 6);
        method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, graphics, minX, minY, maxX, maxY, color);
    }

    /**
     * Takes a width and height, not corner coordinates like fill.
     */
    private static void outline(Object target, Object graphics, int x, int y, int width, int height, int color) throws Exception {
        Method method = findMethod(target.getClass(), "outline", 6);
        method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, graphics, x, y, width, height, color);
    }

    private static void text(Object target, Object graphics, String value, int x, int y, int color) throws Exception {
        Method method = findMethod(target.getClass(), "text", 5);
        method.invoke(target, graphics, value, x, y, color);
    }

    /**
     * Right and bottom edges are exclusive.
     */
    private static boolean contains(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    private static void log(String message, Throwable error) {
        System.err.println("[KubeJS Recipe Designer v1.0.0] " + message + ":");
        error.printStackTrace();
    }

    private static final class State {
        private final String[] originalIds = new String[MODE_COUNT];
        private final boolean[] removeOriginal = {true, true, true};
    }
}
