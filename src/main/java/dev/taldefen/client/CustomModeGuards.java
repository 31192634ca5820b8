/*
 * Reads CustomRecipeEditor's static customMode int to tell whether any custom mode (nonzero) or
 * mode 1 is active, and uses the screen's own layout fields to decide which clicks to block. Field
 * and method lookups search the screen's class first and then its superclasses. Reflection
 * failures are handled differently per method: the mode checks and the export-button test answer
 * false, while the slot-click guard answers true so the click is swallowed.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Mode checks and click guards for the custom recipe modes. */
public final class CustomModeGuards {
    private CustomModeGuards() {}

    private static final Class<?> CORE = CustomRecipeEditor.class;

    /**
     * If customMode cannot be read, it counts as no custom mode.
     */
    public static boolean isCustomMode() {
        try {
            Field f = CORE.getDeclaredField("customMode"); f.setAccessible(true);
            return f.getInt(null) != 0;
        } catch (Throwable ignored) { return false; }
    }

    public static boolean isAvaritiaMode() {
        try {
            Field f = CORE.getDeclaredField("customMode"); f.setAccessible(true);
            return f.getInt(null) == 1;
        } catch (Throwable ignored) { return false; }
    }

    /** Swallows clicks on the hidden crafting-grid and output slots while a custom mode is active. */
    public static boolean blocksHiddenVanillaClick(Object screen, double mouseX, double mouseY, int button) {
        // Non-left clicks, and every click while no custom mode is active, pass through unblocked.
        if (!isCustomMode() || screen == null || button != 0) return false;
        try {
            int x = intField(screen, "recipeInputX"), y = intField(screen, "recipeInputY");
            // The grid is a square three slots wide with two gaps between them. For example, slot
            // size 18 and gap 2 give 18*3+2*2=58.
            int size = intField(screen, "recipeSlotSize") * 3 + intField(screen, "recipeSlotGap") * 2;
            if (contains(mouseX, mouseY, x, y, size, size)) return true;
            int ox = intField(screen, "recipeOutputX"), oy = intField(screen, "recipeOutputY");
            int os = intField(screen, "recipeOutputSize");
            return contains(mouseX, mouseY, ox, oy, os, os);
        } catch (Throwable ignored) { return true; }
    }

    /**
     * Prefers the screen's endDrag. If that cannot be found or throws, the drag state is cleared
     * directly, using -1 for no source. Any failure there is ignored.
     */
    public static void cancelHiddenVanillaDrop(Object screen) {
        if (screen == null) return;
        try {
            Method end = findMethod(screen.getClass(), "endDrag", 0); end.setAccessible(true); end.invoke(screen);
        } catch (Throwable ignored) {
            try {
                setField(screen, "draggingStack", null);
                setField(screen, "draggingSourceType", -1);
                setField(screen, "draggingSourceIndex", -1);
            } catch (Throwable ignoredAgain) {}
        }
    }

    /**
     * A failed read answers false, so the click is not treated as the export button.
     */
    public static boolean isCustomExportButton(Object screen, double mouseX, double mouseY) {
        if (!isCustomMode() || screen == null) return false;
        try {
            int x = intField(screen, "outerX"), y = intField(screen, "outerY");
            int w = intField(screen, "outerW"), h = intField(screen, "outerH");
            // The button is 96×20, 104px in from the right edge and 27px up from the bottom of the
            // outer frame, as the screen draws it.
            return contains(mouseX, mouseY, x + w - 104, y + h - 27, 96, 20);
        } catch (Throwable ignored) { return false; }
    }

    private static int intField(Object target, String name) throws ReflectiveOperationException {
        Field field = findField(target.getClass(), name); field.setAccessible(true); return field.getInt(target);
    }

    /**
     * int fields given a Number are set with setInt on its int value. Everything else, including
     * null, goes through set.
     */
    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = findField(target.getClass(), name); field.setAccessible(true);
        if (field.getType() == int.class && value instanceof Number number) field.setInt(target, number.intValue()); else field.set(target, value);
    }

    private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        Class<?> current = cls;
        while (current != null) { try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) { current = current.getSuperclass(); } }
        throw new NoSuchFieldException(name);
    }

    private static Method findMethod(Class<?> cls, String name, int args) throws NoSuchMethodException {
        Class<?> current = cls;
        while (current != null) { for (Method m : current.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args) return m; current = current.getSuperclass(); }
        throw new NoSuchMethodException(name);
    }

    /**
     * Half-open: the right and bottom edges fall outside the area.
     */
    private static boolean contains(double mx, double my, int x, int y, int width, int height) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }
}
