/*
 * Draws and toggles a checkbox for three recipe modes, keeping per-screen state in a weak map so
 * an entry can go once its screen is no longer referenced. draw and handleMouseClicked read the
 * current mode from RecipeEditorLogic and first sync with the per-screen id arrays in
 * JeiRecipeImport.ORIGINAL_IDS. A click writes the id back into that map, or clears it, so the map
 * holds the id only while the box is ticked. Drawing uses the screen's own fill, outline and text
 * methods, found by reflection.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * "Remove original recipe" checkbox for the recipe modes.
 *
 * The checkbox is shown once an original recipe id has been imported for the
 * current mode. Toggling it keeps or clears that id in JeiRecipeImport.ORIGINAL_IDS.
 */
public final class RemoveOriginalCheckbox {
    private RemoveOriginalCheckbox() {}

    private static final int MODE_COUNT = 3;

    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Per-mode cache of the last imported id and its tick state. Ticks start true, so a fresh
     * import defaults to removing the original.
     */
    private static final class State {
        private final String[] originalIds = new String[MODE_COUNT];
        private final boolean[] removeOriginal = new boolean[] {true, true, true};
    }

    public static void draw(Object screen, Object graphics) {
        try {
            int mode = currentMode();
            if (mode < 0 || mode >= MODE_COUNT) return;
            State state = stateFor(screen);
            syncImportedId(screen, mode, state);
            String originalId = state.originalIds[mode];
            if (originalId == null || originalId.isBlank()) return;

            // The 190 by 14 hit area is wider than the 11-pixel box, so hovering over or clicking
            // the label also counts; handleMouseClicked uses the same rectangle.
            int[] pos = checkboxPosition(screen, mode);
            int x = pos[0];
            int y = pos[1];
            int size = 11;
            int width = 190;
            int mx = intField(screen, "lastMouseX");
            int my = intField(screen, "lastMouseY");
            boolean hover = contains(mx, my, x, y, width, 14);

            fill(screen, graphics, x, y, x + size, y + size, 0xFF111820);
            outline(screen, graphics, x, y, size, size, hover ? 0xFF8CCCFF : 0xFF6B7798);
            if (state.removeOriginal[mode]) {
                fill(screen, graphics, x + 3, y + 3, x + size - 3, y + size - 3, 0xFF4F8FC8);
                text(screen, graphics, "X", x + 3, y + 2, 0xFFFFFFFF);
            }
            text(screen, graphics, "Remove original recipe", x + 17, y + 2, hover ? 0xFFFFFFFF : 0xFFE0E0E0);
        } catch (Throwable t) {
            log("Could not draw Remove original recipe checkbox", t);
        }
    }

    public static boolean handleMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        try {
            int mode = currentMode();
            if (mode < 0 || mode >= MODE_COUNT) return false;
            State state = stateFor(screen);
            syncImportedId(screen, mode, state);
            String originalId = state.originalIds[mode];
            if (originalId == null || originalId.isBlank()) return false;

            int[] pos = checkboxPosition(screen, mode);
            if (!contains((int) mouseX, (int) mouseY, pos[0], pos[1], 190, 14)) return false;

            // Unticking writes null into the shared array. Later syncs then return early, so the
            // cached id keeps the checkbox visible, and ticking again writes the id back.
            state.removeOriginal[mode] = !state.removeOriginal[mode];
            setImportedId(screen, mode, state.removeOriginal[mode] ? originalId : null);
            return true;
        } catch (Throwable t) {
            log("Could not toggle Remove original recipe checkbox", t);
            return false;
        }
    }

    /** Whether an original recipe id is known for the mode and the checkbox is ticked. */
    public static boolean isRemoveOriginalEnabled(Object screen, int mode) {
        // A failed sync is ignored and the cached state answers instead.
        if (mode < 0 || mode >= MODE_COUNT) return false;
        State state = stateFor(screen);
        try {
            syncImportedId(screen, mode, state);
        } catch (Throwable ignored) {
        }
        return state.originalIds[mode] != null && state.removeOriginal[mode];
    }

    /**
     * Modes 0 and 1 place the box three slot rows below the input grid, plus 6. With recipeInputY
     * 40, slot size 18 and gap 2 that gives 40 + 3*20 + 6 = 106. Other modes anchor 12 right of
     * and 38 below the screen centre.
     */
    private static int[] checkboxPosition(Object screen, int mode) throws Exception {
        if (mode == 0 || mode == 1) {
            int x = intField(screen, "recipeInputX");
            int y = intField(screen, "recipeInputY") + 3
                * (intField(screen, "recipeSlotSize") + intField(screen, "recipeSlotGap")) + 6;
            return new int[] {x, y};
        }

        int centerX = intField(screen, "centerX");
        int centerY = intField(screen, "centerY");
        return new int[] {centerX + 12, centerY + 38};
    }

    /**
     * Locks the synchronized map's own monitor, so the lookup and the insertion happen as one
     * step.
     */
    private static State stateFor(Object screen) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(screen, ignored -> new State());
        }
    }

    /**
     * Only a non-blank imported id changes the cache. An id that differs from the cached one
     * replaces it and re-ticks the box, so each new import starts with removal on.
     */
    private static void syncImportedId(Object screen, int mode, State state) throws Exception {
        String[] imported = originalIdsMap().get(screen);
        String importedId = imported != null && mode < imported.length ? imported[mode] : null;
        if (importedId == null || importedId.isBlank()) return;

        String activeId = state.originalIds[mode];
        if (activeId == null || !activeId.equals(importedId)) {
            state.originalIds[mode] = importedId;
            state.removeOriginal[mode] = true;
        }
    }

    /**
     * Clearing when the screen has no array does nothing. An array is created only to store a
     * non-null id, and a mode past its length is ignored.
     */
    private static void setImportedId(Object screen, int mode, String value) throws Exception {
        Map<Object, String[]> imported = originalIdsMap();
        String[] ids = imported.get(screen);
        if (ids == null) {
            if (value == null) return;
            ids = new String[MODE_COUNT];
            imported.put(screen, ids);
        }
        if (mode < ids.length) ids[mode] = value;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, String[]> originalIdsMap() throws Exception {
        Class<?> jeiImport = Class.forName("dev.taldefen.client.JeiRecipeImport");
        Field field = findField(jeiImport, "ORIGINAL_IDS");
        return (Map<Object, String[]>) field.get(null);
    }

    private static int currentMode() throws Exception {
        Class<?> logic = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        return findField(logic, "currentMode").getInt(null);
    }

    /**
     * A missing field throws NoSuchFieldException, which draw and handleMouseClicked catch and
     * log.
     */
    private static int intField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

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
     * Returns the first match in each class before moving to its superclass, so overloads are told
     * apart only by parameter count.
     */
    private static Method findMethod(Class<?> owner, String name, int parameters) throws NoSuchMethodException {
        Class<?> current = owner;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(name + "/" + parameters);
    }

    /**
     * fill and outline are called statically or on the screen, depending on the found method's
     * modifiers; text is always called on the screen.
     */
    private static void fill(Object screen, Object graphics, int x1, int y1, int x2, int y2, int color) throws Exception {
        Method method = findMethod(screen.getClass(), "fill", 6);
        method.invoke(Modifier.isStatic(method.getModifiers()) ? null : screen, graphics, x1, y1, x2, y2, color);
    }

    private static void outline(Object screen, Object graphics, int x, int y, int width, int height, int color) throws Exception {
        Method method = findMethod(screen.getClass(), "outline", 6);
        method.invoke(Modifier.isStatic(method.getModifiers()) ? null : screen, graphics, x, y, width, height, color);
    }

    private static void text(Object screen, Object graphics, String value, int x, int y, int color) throws Exception {
        Method method = findMethod(screen.getClass(), "text", 5);
        method.invoke(screen, graphics, value, x, y, color);
    }

    /**
     * Half-open rectangle: with x 10 and width 190, mouse x from 10 to 199 is inside and 200 is
     * outside.
     */
    private static boolean contains(int mx, int my, int x, int y, int width, int height) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    private static void log(String message, Throwable t) {
        System.err.println("[KubeJS Recipe Designer v1.1] " + message + ":");
        t.printStackTrace();
    }
}
