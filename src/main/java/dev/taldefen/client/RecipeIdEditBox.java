/*
 * The host screen passes its render, mouse, key and removal events to the public static methods,
 * and each one looks up that screen's State. render and mouseClicked first run prepare, which
 * hides the box when currentMode is outside SAVED_RECIPE_IDS and otherwise builds or rebuilds the
 * widget. Values travel both ways: syncFromDesigner copies the saved id into the box on every
 * frame, and user edits reach the array through the widget's responder and through syncToDesigner.
 * After most events the widget's focus is copied into recipeIdFocused. Every handler except
 * removed catches all Throwables and reports them through logOnce.
 */
package dev.taldefen.client;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Places a standard EditBox for the Recipe ID on the designer screen
 * and keeps it synchronized with RecipeEditorLogic's saved recipe ids via reflection.
 */
public final class RecipeIdEditBox {
    /**
     * One State per screen object. Entries leave the map when the screen is no longer reachable or
     * when removed is called, and the map is wrapped so that calls on it are synchronized.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Per-screen widget state: the EditBox instance, the geometry it was built with, the mode
     * whose id it holds, and de-duplication data for errors.
     */
    private static final class State {
        /** Weak, as the map's key is: a value that held the screen strongly would keep it alive. */
        final WeakReference<Object> screen;
        /**
         * The reflected EditBox. It stays null until prepare first succeeds, and the key and mouse
         * handlers ignore events while it is null.
         */
        Object widget;
        int x;
        int y;
        int w;
        int h;
        /**
         * Index into SAVED_RECIPE_IDS whose value the widget currently shows. -1 forces prepare to
         * reload the value on its next call.
         */
        int mode = -1;
        /**
         * Set while code writes the widget value, so the responder does not echo that write back
         * into SAVED_RECIPE_IDS.
         */
        boolean syncing;
        String lastValue = "";
        /**
         * Key of the last error logged for this screen. logOnce compares against it to suppress
         * repeats.
         */
        String lastError = "";

        State(Object screen) {
            this.screen = new WeakReference<>(screen);
        }
    }

    /**
     * Static fields of RecipeEditorLogic, resolved once. If one is missing, class init fails with
     * ExceptionInInitializerError, which every public entry point catches as a Throwable and logs.
     */
    private static final class LogicAccess {
        /**
         * Built on first use. If that fails, every later access to LogicAccess fails again.
         */
        static final LogicAccess INSTANCE = new LogicAccess();

        final Field currentMode;
        final Field savedRecipeIds;
        final Field recipeIdFocused;

        /**
         * Looks up the three static fields by name and opens them to reflective access, so later
         * reads can pass a null target.
         */
        private LogicAccess() {
            try {
                Class<?> logic = Class.forName("dev.taldefen.client.RecipeEditorLogic");
                this.currentMode = accessible(logic.getDeclaredField("currentMode"));
                this.savedRecipeIds = accessible(logic.getDeclaredField("SAVED_RECIPE_IDS"));
                this.recipeIdFocused = accessible(logic.getDeclaredField("recipeIdFocused"));
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private static Field accessible(Field field) {
            field.setAccessible(true);
            return field;
        }
    }

    private RecipeIdEditBox() {
    }

    /**
     * Order matters here: prepare ensures the widget exists, the sync picks up ids changed
     * elsewhere, the widget draws, and then the outline is drawn on top of it.
     */
    public static void render(Object screen, Object poseStack, int mouseX, int mouseY, float partialTick) {
        if (screen == null || poseStack == null) {
            return;
        }

        try {
            State state = state(screen);
            if (!prepare(screen, state)) {
                return;
            }

            // Running this each frame means an id changed by other designer code, or by switching
            // mode, shows up in the box.
            syncFromDesigner(screen, state);
            invoke(state.widget, "render", poseStack, mouseX, mouseY, partialTick);
            // The box's own border covers the designer's outline, so an unfocused id is outlined
            // again on top: green when valid, red when not.
            String value = stringValue(invoke(state.widget, "getValue"));
            // An empty value or a focused box gets no extra outline.
            if (!value.isEmpty() && !isFocused(state.widget)) {
                Class<?> overlay = Class.forName("dev.taldefen.client.EditorOverlay");
                // Only a Boolean TRUE counts as valid, so a null or non-Boolean result draws the
                // red outline.
                boolean valid = Boolean.TRUE.equals(findMethod(overlay, "isValidRecipeId", 1).invoke(null, value));
                findMethod(overlay, "outline", 7).invoke(null, screen, poseStack, state.x, state.y, state.w, state.h, valid ? 0xFF56B870 : 0xFFFF7777);
            }
            // Rendering can change focus, for example when prepare rebuilds the widget, so the
            // flag is refreshed last.
            syncFocus(state);
        } catch (Throwable e) {
            logOnce(screen, "Could not render the standard Recipe ID text box", e);
        }
    }

    /**
     * Only the left button (0) is handled. A click inside the box focuses it, and a click anywhere
     * else unfocuses it.
     */
    public static boolean mouseClicked(Object screen, double mouseX, double mouseY, int button) {
        if (screen == null || button != 0) {
            return false;
        }

        try {
            State state = state(screen);
            if (!prepare(screen, state)) {
                return false;
            }

            // Uses a half-open rectangle, so a box at x=112 with w=176 accepts 112 <= mouseX <
            // 288.
            boolean within = contains(mouseX, mouseY, state.x, state.y, state.w, state.h);
            setFocused(state.widget, within);
            syncFocus(state);
            // An outside click returns false so the screen can still handle it, even though focus
            // was just dropped.
            if (!within) {
                return false;
            }

            // The widget's own result is ignored, and an inside click is always reported as
            // consumed.
            invokeBoolean(state.widget, "mouseClicked", mouseX, mouseY, button);
            return true;
        } catch (Throwable e) {
            logOnce(screen, "Could not click the standard Recipe ID text box", e);
            return false;
        }
    }

    public static boolean mouseReleased(Object screen, double mouseX, double mouseY, int button) {
        if (screen == null || button != 0) {
            return false;
        }

        try {
            State state = STATES.get(screen);
            // Release and drag are only passed on to a focused box, so a drag that began elsewhere
            // stays with the screen.
            if (state == null || state.widget == null || !isFocused(state.widget)) {
                return false;
            }

            invokeBoolean(state.widget, "mouseReleased", mouseX, mouseY, button);
            syncFocus(state);
            return true;
        } catch (Throwable e) {
            logOnce(screen, "Could not release the standard Recipe ID text box", e);
            return false;
        }
    }

    public static boolean mouseDragged(Object screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (screen == null || button != 0) {
            return false;
        }

        try {
            State state = STATES.get(screen);
            if (state == null || state.widget == null || !isFocused(state.widget)) {
                return false;
            }

            invokeBoolean(state.widget, "mouseDragged", mouseX, mouseY, button, dragX, dragY);
            syncFocus(state);
            return true;
        } catch (Throwable e) {
            logOnce(screen, "Could not drag-select in the standard Recipe ID text box", e);
            return false;
        }
    }

    /**
     * Keys are passed on only while the box is focused. The return value is the widget's own
     * consumed flag.
     */
    public static boolean keyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        if (screen == null) {
            return false;
        }

        try {
            State state = STATES.get(screen);
            if (state == null || state.widget == null || !isFocused(state.widget)) {
                return false;
            }

            boolean consumed = invokeBoolean(state.widget, "keyPressed", keyCode, scanCode, modifiers);
            // The value is copied back whether or not the widget consumed the key, so edits such
            // as deletion always reach SAVED_RECIPE_IDS.
            syncToDesigner(screen, state);
            syncFocus(state);
            return consumed;
        } catch (Throwable e) {
            logOnce(screen, "Could not type in the standard Recipe ID text box", e);
            return false;
        }
    }

    /**
     * Like keyPressed, this copies the resulting value into the current mode's slot after the
     * widget handles the character.
     */
    public static boolean charTyped(Object screen, char chr, int modifiers) {
        if (screen == null) {
            return false;
        }

        try {
            State state = STATES.get(screen);
            if (state == null || state.widget == null || !isFocused(state.widget)) {
                return false;
            }

            boolean consumed = invokeBoolean(state.widget, "charTyped", chr, modifiers);
            syncToDesigner(screen, state);
            syncFocus(state);
            return consumed;
        } catch (Throwable e) {
            logOnce(screen, "Could not enter text in the standard Recipe ID text box", e);
            return false;
        }
    }

    /**
     * Drops the State at once instead of waiting for the weak key to clear, so reopening the
     * screen builds a fresh widget.
     */
    public static void removed(Object screen) {
        if (screen != null) {
            STATES.remove(screen);
        }
    }

    private static State state(Object screen) {
        return STATES.computeIfAbsent(screen, State::new);
    }

    /**
     * Returns false, after unfocusing any widget, when there is no valid mode. Otherwise it
     * positions the box and loads the mode's id into it when needed.
     */
    private static boolean prepare(Object screen, State state) throws Exception {
        int mode = LogicAccess.INSTANCE.currentMode.getInt(null);
        String[] savedIds = (String[]) LogicAccess.INSTANCE.savedRecipeIds.get(null);
        // For example, currentMode = -1 gives no box at all, so the handlers that need a widget
        // decline input.
        if (mode < 0 || mode >= savedIds.length) {
            if (state.widget != null) {
                setFocused(state.widget, false);
            }
            syncFocus(state);
            return false;
        }

        // The fields are read from the screen or its superclasses. If any is missing the call
        // throws and the caller logs the error.
        int centerX = intField(screen, "centerX");
        int centerY = intField(screen, "centerY");
        int centerW = intField(screen, "centerW");
        int x = centerX + 12;
        int y = centerY + 12;
        // Adds a 12-pixel inset on each side. centerX=100, centerW=200 gives x=112 and w=176, and
        // a narrow centerW=30 is clamped to w=20.
        int w = Math.max(20, centerW - 24);
        int h = 19;

        // Recreate the widget whenever its geometry changes, keeping the previous focus.
        if (state.widget == null || state.x != x || state.y != y || state.w != w || state.h != h) {
            // Focus is read from the old widget before it is replaced, so a resize does not drop
            // typing focus.
            boolean focus = state.widget != null && isFocused(state.widget);
            state.widget = createEditBox(screen, state, x, y, w, h);
            state.x = x;
            state.y = y;
            state.w = w;
            state.h = h;
            // A new widget starts empty, so the mode is reset to force the value load below.
            state.mode = -1;
            setFocused(state.widget, focus);
        }

        if (state.mode != mode) {
            state.mode = mode;
            // setWidgetValue is used so that this load does not pass through the responder, and a
            // null slot is shown as "".
            setWidgetValue(state, savedIds[mode] == null ? "" : savedIds[mode]);
        }

        return true;
    }

    /**
     * Gets the client through Minecraft.getInstance, reads its font field, and uses the screen's
     * title as the box's message component.
     */
    private static Object createEditBox(Object screen, State state, int x, int y, int w, int h) throws Exception {
        Class minecraftClass = Class.forName("net.minecraft.client.Minecraft");
        Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
        Object font = readField(minecraft, "font");
        Object title = findMethod(screen.getClass(), "getTitle", 0).invoke(screen);

        Class editBoxClass = Class.forName("net.minecraft.client.gui.components.EditBox");
        Constructor constructor = null;
        // The constructor is matched by parameter type names, so the Font and Component classes
        // never need to be loaded by name here.
        for (Constructor candidate : editBoxClass.getConstructors()) {
            Class[] params = candidate.getParameterTypes();
            if (params.length == 6
                    && params[0].getName().equals("net.minecraft.client.gui.Font")
                    && params[1] == int.class
                    && params[2] == int.class
                    && params[3] == int.class
                    && params[4] == int.class
                    && params[5].getName().equals("net.minecraft.network.chat.Component")) {
                constructor = candidate;
                break;
            }
        }
        if (constructor == null) {
            throw new NoSuchMethodException("EditBox(Font,int,int,int,int,Component)");
        }

        // Each setter below is optional: a missing method is skipped, but any other failure aborts
        // creation.
        Object widget = constructor.newInstance(font, x, y, w, h, title);
        invokeIfPresent(widget, "setMaxLength", 120);
        invokeIfPresent(widget, "setBordered", true);
        invokeIfPresent(widget, "setCanLoseFocus", true);
        // Runs on every value change inside the widget. The lambda captures this State, so it
        // always writes through the screen that owns the widget.
        invokeIfPresent(widget, "setResponder", (Consumer<String>) value -> {
            // Writes made by setWidgetValue are skipped here.
            if (state.syncing) {
                return;
            }

            try {
                int mode = LogicAccess.INSTANCE.currentMode.getInt(null);
                String[] savedIds = (String[]) LogicAccess.INSTANCE.savedRecipeIds.get(null);
                if (mode < 0 || mode >= savedIds.length) {
                    return;
                }

                // Stores into the shared array in place, so RecipeEditorLogic sees the edit
                // straight away, with null normalised to "".
                savedIds[mode] = value == null ? "" : value;
                state.mode = mode;
                state.lastValue = savedIds[mode];
                // Marks the id as focused whenever the user edits it, before syncFocus next
                // recomputes the flag from the widget.
                LogicAccess.INSTANCE.recipeIdFocused.setBoolean(null, true);
            } catch (Throwable e) {
                logOnce(state.screen.get(), "Could not synchronize the Recipe ID", e);
            }
        });
        return widget;
    }

    /**
     * Copies the current mode's saved id into the widget when the two differ, and records the mode
     * and value either way.
     */
    private static void syncFromDesigner(Object screen, State state) throws Exception {
        int mode = LogicAccess.INSTANCE.currentMode.getInt(null);
        String[] savedIds = (String[]) LogicAccess.INSTANCE.savedRecipeIds.get(null);
        if (mode < 0 || mode >= savedIds.length || state.widget == null) {
            return;
        }

        String value = savedIds[mode] == null ? "" : savedIds[mode];
        String current = stringValue(invoke(state.widget, "getValue"));
        // setValue is only called when the text differs.
        if (!value.equals(current)) {
            setWidgetValue(state, value);
        }
        state.mode = mode;
        state.lastValue = value;
    }

    /**
     * The reverse of syncFromDesigner: the widget's text overwrites the current mode's slot. It
     * does nothing without a widget or with an out-of-range mode.
     */
    private static void syncToDesigner(Object screen, State state) throws Exception {
        if (state.widget == null) {
            return;
        }

        int mode = LogicAccess.INSTANCE.currentMode.getInt(null);
        String[] savedIds = (String[]) LogicAccess.INSTANCE.savedRecipeIds.get(null);
        if (mode < 0 || mode >= savedIds.length) {
            return;
        }

        String value = stringValue(invoke(state.widget, "getValue"));
        savedIds[mode] = value;
        state.mode = mode;
        state.lastValue = value;
    }

    /**
     * The finally block clears syncing even if setValue throws, so later user edits are not
     * ignored.
     */
    private static void setWidgetValue(State state, String value) throws Exception {
        state.syncing = true;
        try {
            invoke(state.widget, "setValue", value == null ? "" : value);
            state.lastValue = value == null ? "" : value;
        } finally {
            state.syncing = false;
        }
    }

    /**
     * Mirrors widget focus into RecipeEditorLogic.recipeIdFocused. With no widget the flag is false.
     */
    private static void syncFocus(State state) throws Exception {
        boolean focused = state.widget != null && isFocused(state.widget);
        LogicAccess.INSTANCE.recipeIdFocused.setBoolean(null, focused);
    }

    private static void setFocused(Object widget, boolean focused) throws Exception {
        invoke(widget, "setFocused", focused);
    }

    /**
     * Any result other than Boolean TRUE, including null, counts as unfocused.
     */
    private static boolean isFocused(Object widget) throws Exception {
        Object value = invoke(widget, "isFocused");
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    private static boolean contains(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static int intField(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.getInt(target);
    }

    private static Object readField(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Walks up the class hierarchy so that private fields declared on a superclass are found too.
     * It throws only after reaching Object.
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
     * Matches on name and parameter count only, and returns the first declared method found,
     * searching from the subclass upward.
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

        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameterCount);
    }

    /**
     * Chooses the method from the runtime types of the arguments, so boxed values such as the
     * Integer 120 match int parameters.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        Method method = compatibleMethod(target.getClass(), name, args);
        return method.invoke(target, args);
    }

    private static boolean invokeBoolean(Object target, String name, Object... args) throws Exception {
        Object value = invoke(target, name, args);
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    /**
     * Only a missing method is tolerated. Exceptions thrown by the invoked method itself still
     * reach the caller.
     */
    private static void invokeIfPresent(Object target, String name, Object arg) throws Exception {
        try {
            invoke(target, name, arg);
        } catch (NoSuchMethodException ignored) {
        }
    }

    /**
     * Public methods, including inherited ones, are tried first. Declared methods of each class,
     * private ones included, are searched after that.
     */
    private static Method compatibleMethod(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (isCompatible(method, name, args)) {
                return method;
            }
        }

        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (isCompatible(method, name, args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
            current = current.getSuperclass();
        }

        throw new NoSuchMethodException(type.getName() + "." + name + "/" + args.length);
    }

    /**
     * A method fits when its name and arity match and each non-null argument is an instance of the
     * parameter type, with primitive parameters boxed first.
     */
    private static boolean isCompatible(Method method, String name, Object[] args) {
        if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
            return false;
        }

        Class<?>[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            // A null argument fits any parameter, so overloads that differ only there resolve to
            // whichever comes first.
            if (arg == null) {
                continue;
            }

            // isInstance performs no widening, so an Integer argument does not match a long
            // parameter.
            Class<?> parameter = wrap(params[i]);
            if (!parameter.isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each primitive type to its wrapper so that isInstance can test boxed arguments. void is
     * returned unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private static String stringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The same message, exception class and exception message logged twice in a row for a screen
     * prints once. A different error resets this, so an error that alternates with another is
     * printed again.
     */
    private static void logOnce(Object screen, String message, Throwable throwable) {
        State state = STATES.computeIfAbsent(screen, State::new);
        String key = message + ":" + throwable.getClass().getName() + ":" + throwable.getMessage();
        if (key.equals(state.lastError)) {
            return;
        }

        state.lastError = key;
        System.err.println("[KubeJS Recipe Designer v1.0.0] " + message + ": " + throwable);
        throwable.printStackTrace(System.err);
    }
}
