/*
 * Adds mouse-driven text selection to a recipe ID field drawn by a screen, reading the screen's
 * fields and the static fields of RecipeEditorLogic through reflection. A left click inside the
 * field box finds the character index under the pointer, puts both cursor and anchor there,
 * focuses the field, sets searchFocused to false and records drag state for that screen. Dragging
 * moves only the cursor and keeps the anchor from the click. Release ends the drag and sets the
 * anchor to -1 if nothing was selected. Drag and release do nothing for a screen unless a click on
 * it started a drag.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class RecipeIdMouseSelection {
    /**
     * Keys are held weakly, so the drag state of a screen that is no longer referenced can be
     * collected; the wrapper synchronizes each map call.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private RecipeIdMouseSelection() {
    }

    /**
     * Handles only button 0 and returns true only when the click lands in the box and every
     * reflective step works, so a false result lets the caller pass the event on.
     */
    public static boolean handleMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        if (button != 0 || screen == null) {
            return false;
        }
        try {
            Geometry geometry = geometry(screen);
            if (!contains((int) mouseX, (int) mouseY, geometry.x, geometry.y, geometry.w, geometry.h)) {
                return false;
            }

            LogicAccess logic = LogicAccess.INSTANCE;
            int mode = logic.currentMode.getInt(null);
            String[] recipeIds = (String[]) logic.savedRecipeIds.get(null);
            // The mode indexes the saved recipe IDs; when it is out of range there is no field
            // value to select in.
            if (mode < 0 || mode >= recipeIds.length) {
                return false;
            }

            // A null entry is treated as empty, and indexAt returns 0 for an empty value.
            String value = recipeIds[mode] == null ? "" : recipeIds[mode];
            // The pointer x is measured from 3 pixels right of the box's left edge.
            int index = indexAt(screen, value, (int) mouseX - (geometry.x + 3));
            logic.recipeIdFocused.setBoolean(null, true);
            logic.recipeIdCursor.setInt(null, index);
            // Equal cursor and anchor mark an empty selection at the click point.
            logic.recipeIdAnchor.setInt(null, index);

            setBooleanField(screen, "searchFocused", false);

            State state = STATES.computeIfAbsent(screen, ignored -> new State());
            state.dragging = true;
            // The press index is kept here because the drag handler writes it back to the shared
            // anchor on every move.
            state.anchor = index;
            return true;
        } catch (Throwable error) {
            log("Could not start Recipe ID selection", error);
            return false;
        }
    }

    /**
     * The box bounds are not checked again, so dragging past either end still moves the cursor,
     * which indexAt keeps between 0 and the value length.
     */
    public static boolean handleMouseDragged(Object screen, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0 || screen == null) {
            return false;
        }

        State state = STATES.get(screen);
        if (state == null || !state.dragging) {
            return false;
        }

        try {
            LogicAccess logic = LogicAccess.INSTANCE;
            int mode = logic.currentMode.getInt(null);
            String[] recipeIds = (String[]) logic.savedRecipeIds.get(null);
            if (mode < 0 || mode >= recipeIds.length) {
                return false;
            }

            Geometry geometry = geometry(screen);
            String value = recipeIds[mode] == null ? "" : recipeIds[mode];
            int index = indexAt(screen, value, (int) mouseX - (geometry.x + 3));
            logic.recipeIdFocused.setBoolean(null, true);
            logic.recipeIdAnchor.setInt(null, state.anchor);
            logic.recipeIdCursor.setInt(null, index);
            return true;
        } catch (Throwable error) {
            log("Could not drag Recipe ID selection", error);
            return false;
        }
    }

    public static boolean handleMouseReleased(Object screen, double mouseX, double mouseY, int button) {
        if (button != 0 || screen == null) {
            return false;
        }

        State state = STATES.get(screen);
        if (state == null || !state.dragging) {
            return false;
        }

        // Cleared before the reflective step, so a failure there still ends the drag.
        state.dragging = false;
        try {
            LogicAccess logic = LogicAccess.INSTANCE;
            // A release where the cursor and anchor match, such as a click without movement, sets
            // the anchor to -1.
            if (logic.recipeIdCursor.getInt(null) == logic.recipeIdAnchor.getInt(null)) {
                logic.recipeIdAnchor.setInt(null, -1);
            }
        } catch (Throwable error) {
            log("Could not finish Recipe ID selection", error);
        }
        // Returns true even if the reflective step failed, because this drag was started by this
        // handler.
        return true;
    }

    /**
     * Compares the pointer against the midpoint of each character, using widths of growing
     * prefixes. With prefix widths 6 and 12 for "ab": x=2 is below 3, giving 0; x=4 is below 6,
     * giving 1; x=7 is below 9, giving 1; x=13 leaves the loop, giving 2.
     */
    private static int indexAt(Object screen, String value, int relativeX) throws Exception {
        if (relativeX <= 0 || value.isEmpty()) {
            return 0;
        }

        int previous = 0;
        for (int i = 1; i <= value.length(); i++) {
            int current = textWidth(screen, value.substring(0, i));
            int boundary = previous + Math.max(1, current - previous) / 2;
            if (relativeX < boundary) {
                return i - 1;
            }
            if (relativeX < current) {
                return i;
            }
            previous = current;
        }
        return value.length();
    }

    /**
     * Looks up textWidth on every call, once per prefix; a result that is not a Number falls back
     * to 6 pixels per character.
     */
    private static int textWidth(Object screen, String value) throws Exception {
        Method method = findMethod(screen.getClass(), "textWidth", String.class);
        method.setAccessible(true);
        Object result = method.invoke(screen, value);
        return result instanceof Number number ? number.intValue() : value.length() * 6;
    }

    /**
     * The box is inset 12 pixels from the panel's left and top edges, is 24 pixels narrower than
     * the panel, and is 19 pixels tall.
     */
    private static Geometry geometry(Object screen) throws Exception {
        int x = intField(screen, "centerX") + 12;
        int y = intField(screen, "centerY") + 12;
        int w = intField(screen, "centerW") - 24;
        return new Geometry(x, y, w, 19);
    }

    private static int intField(Object screen, String name) throws Exception {
        Field field = findField(screen.getClass(), name);
        field.setAccessible(true);
        return field.getInt(screen);
    }

    private static void setBooleanField(Object screen, String name, boolean value) throws Exception {
        Field field = findField(screen.getClass(), name);
        field.setAccessible(true);
        field.setBoolean(screen, value);
    }

    /**
     * Walks up the superclasses so that private fields declared in a parent class are found too;
     * throws with the name if no class declares it.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Same walk for methods, matching the exact parameter types.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The left and top edges are inside the box, the right and bottom edges are outside.
     */
    private static boolean contains(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Writes to stderr instead of throwing, so a reflective failure never escapes an input
     * handler.
     */
    private static void log(String message, Throwable error) {
        System.err.println("[KubeJS Recipe Designer] " + message + ": " + error);
        error.printStackTrace(System.err);
    }

    private record Geometry(int x, int y, int w, int h) {
    }

    /**
     * dragging is true from an accepted click until release; anchor is the index at the press.
     */
    private static final class State {
        boolean dragging;
        int anchor;
    }

    /**
     * The field handles are resolved once, when INSTANCE is first used. All of them are static
     * fields, so they are read with a null receiver. A lookup failure becomes an initializer
     * error, which the Throwable catches in the handlers log.
     */
    private static final class LogicAccess {
        static final LogicAccess INSTANCE = new LogicAccess();
        final Field currentMode;
        final Field savedRecipeIds;
        final Field recipeIdFocused;
        final Field recipeIdCursor;
        final Field recipeIdAnchor;

        private LogicAccess() {
            try {
                Class<?> logic = Class.forName("dev.taldefen.client.RecipeEditorLogic");
                this.currentMode = accessible(logic.getDeclaredField("currentMode"));
                this.savedRecipeIds = accessible(logic.getDeclaredField("SAVED_RECIPE_IDS"));
                this.recipeIdFocused = accessible(logic.getDeclaredField("recipeIdFocused"));
                this.recipeIdCursor = accessible(logic.getDeclaredField("recipeIdCursor"));
                this.recipeIdAnchor = accessible(logic.getDeclaredField("recipeIdAnchor"));
            } catch (ReflectiveOperationException error) {
                throw new ExceptionInInitializerError(error);
            }
        }

        private static Field accessible(Field field) {
            field.setAccessible(true);
            return field;
        }
    }
}
