/*
 * Draws a compact layout of the compressor recipe editor and forwards its input by reaching into
 * CompressorEditor through reflection. Drawing reads a geometry object from the core class and
 * derives a Layout from it. It then calls private static helpers of CompressorEditor, or named
 * core operations through CompressorEditor's invokeCore. In compressor mode, clicks and releases
 * are translated by mapToOld from compact positions back to where the original layout placed the
 * same controls, then handed to CompressorAmountFocus, which keeps hit testing against the
 * original geometry. Key and character input, amount parsing, export and type queries pass through
 * unchanged.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class CompactCompressorLayout {
    /**
     * Every method lookup and every getBaseField read searches only members declared directly on
     * this class, not inherited ones.
     */
    private static final Class<?> BASE = CompressorEditor.class;

    private static final int SLOT_UP = 58;
    private static final int FIELD_ABOVE_SLOT = 48;
    /**
     * Used to center the arrow in the gap between the slots and to center the time field on the
     * arrow.
     */
    private static final int ARROW_WIDTH = 24;
    private static final int ARROW_HEIGHT = 12;

    private CompactCompressorLayout() {
    }

    public static int typeCount() {
        return CompressorEditor.typeCount();
    }

    public static String typeLabel(int index) {
        return CompressorEditor.typeLabel(index);
    }

    public static boolean typeActive(int index) {
        return CompressorEditor.typeActive(index);
    }

    public static void activateType(Object screen, int index) throws Exception {
        CompressorEditor.activateType(screen, index);
    }

    public static boolean compressorAvailable() {
        return CompressorEditor.compressorAvailable();
    }

    /**
     * Runs initializeCompressorState before reading any compressor statics, so the values drawn
     * below come from an initialized state.
     */
    public static void drawCompressorEditor(Object screen, Object graphics, int mouseX, int mouseY) throws Exception {
        callPrivate("initializeCompressorState");
        Object geometry = core("geometry", screen);

        int panelX = intField(geometry, "centerX");
        int panelY = intField(geometry, "centerY");
        int panelW = intField(geometry, "centerW");
        int searchY = intField(screen, "searchY");
        // Keeps the clip at least one pixel tall, e.g. panelY 40 and searchY 42 give max(41, 38) =
        // 41.
        int panelBottom = Math.max(panelY + 1, searchY - 4);

        core("enableScissor", graphics, panelX, panelY, panelX + panelW, panelBottom);
        // The finally block disables the scissor even when a reflective call throws, so later
        // drawing is not left clipped to the panel.
        try {
            core("drawEditorBackground", screen, graphics, geometry);
            core("drawEditorHeader", screen, graphics, geometry, "Re:Avaritia Compressor");

            Class<?> core = coreClass();
            String recipeId = stringStatic(core, "compressorRecipeId");
            core("drawRecipeId", screen, graphics, geometry, recipeId);

            Layout layout = layout(geometry);
            int slotSize = layout.slotSize;

            centeredText(screen, graphics, "Input", layout.inputX, slotSize, layout.slotY - 13, 0xFFCAD5E4);
            core("compactSlot", screen, graphics, layout.inputX, layout.slotY, slotSize,
                    contains(mouseX, mouseY, layout.inputX, layout.slotY, slotSize, slotSize));
            // Only the first element of COMPRESSOR_INPUTS is shown, so the array must hold at
            // least one entry.
            Object input = ((Object[]) staticValue(core, "COMPRESSOR_INPUTS"))[0];
            renderStackInSlot(screen, graphics, input, layout.inputX, layout.slotY, slotSize);

            core("drawArrow", screen, graphics, layout.arrowX, layout.arrowY);

            centeredText(screen, graphics, "Output", layout.outputX, slotSize, layout.slotY - 13, 0xFFCAD5E4);
            core("compactSlot", screen, graphics, layout.outputX, layout.slotY, slotSize,
                    contains(mouseX, mouseY, layout.outputX, layout.slotY, slotSize, slotSize));
            Object output = staticValue(core, "compressorOutput");
            renderStackInSlot(screen, graphics, output, layout.outputX, layout.slotY, slotSize);

            // The displayed amount is clamped to at least 1, so a stored 0 or negative value shows
            // as "1".
            int inputAmount = Math.max(1, intStatic(core, "compressorAmount"));
            boolean inputAmountFocused = booleanStatic(core, "amountFocused");
            drawNumberField(screen, graphics, "Input amount", layout.amountX, layout.fieldY, layout.fieldW,
                    Integer.toString(inputAmount), inputAmountFocused);

            String timeText = (String) getBaseField("timeText");
            boolean timeFocused = (Boolean) getBaseField("timeFocused");
            drawNumberField(screen, graphics, "Time cost", layout.timeX, layout.fieldY, layout.fieldW,
                    timeText == null || timeText.isEmpty() ? "" : timeText, timeFocused);

            boolean removeOriginal = (Boolean) getBaseField("removeOriginal");
            drawCheckbox(screen, graphics, "Remove original", layout.removeX, layout.removeY, removeOriginal);

            core("drawStatus", screen, graphics, geometry);
        } finally {
            core("disableScissor", graphics);
        }

        // These are drawn after the clip is removed, so they are not cut to the panel area.
        core("drawBottomButtons", screen, graphics, "Export Compressor", false);
        drawTooltip(screen, graphics, geometry, mouseX, mouseY);
        core("drawDraggedStack", screen, graphics, mouseX, mouseY);
        callPrivate("drawSearchBox", screen, graphics);
    }

    /**
     * Outside compressor mode the raw position goes straight through. Any Throwable raised while
     * mapping is logged, and the unmapped position is then used, so a reflection failure still
     * lets the click be handled.
     */
    public static int beforeMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        try {
            if (!isCompressorMode()) {
                return CompressorAmountFocus.beforeMouseClicked(screen, mouseX, mouseY, button);
            }

            Object geometry = core("geometry", screen);
            Layout layout = layout(geometry);
            // Passing true lets the number fields and checkbox be remapped as well as the slots.
            Point mapped = mapToOld(geometry, layout, mouseX, mouseY, true);
            return CompressorAmountFocus.beforeMouseClicked(screen, mapped.x, mapped.y, button);
        } catch (Throwable throwable) {
            log("v1.1 compressor mouse click mapping failed", throwable);
            return CompressorAmountFocus.beforeMouseClicked(screen, mouseX, mouseY, button);
        }
    }

    /**
     * Passing false to mapToOld remaps only the two slots, so a release over a field or the
     * checkbox keeps its compact position.
     */
    public static int beforeMouseReleased(Object screen, double mouseX, double mouseY, int button) {
        try {
            if (!isCompressorMode()) {
                return CompressorAmountFocus.beforeMouseReleased(screen, mouseX, mouseY, button);
            }

            Object geometry = core("geometry", screen);
            Layout layout = layout(geometry);
            Point mapped = mapToOld(geometry, layout, mouseX, mouseY, false);
            return CompressorAmountFocus.beforeMouseReleased(screen, mapped.x, mapped.y, button);
        } catch (Throwable throwable) {
            log("v1.1 compressor mouse release mapping failed", throwable);
            return CompressorAmountFocus.beforeMouseReleased(screen, mouseX, mouseY, button);
        }
    }

    public static int beforeKeyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        return CompressorAmountFocus.beforeKeyPressed(screen, keyCode, scanCode, modifiers);
    }

    public static int beforeCharTyped(Object screen, char chr, int modifiers) {
        return CompressorAmountFocus.beforeCharTyped(screen, chr, modifiers);
    }

    public static int parsePositiveAmount(String text) {
        return CompressorEditor.parsePositiveAmount(text);
    }

    public static void exportCompressorRecipe(Object screen) {
        CompressorEditor.exportCompressorRecipe(screen);
    }

    /**
     * Worked example: outputX 200, outputY 100, outputSize 18, inputX 120 and amountW 40 give
     * slotY 80, arrowX 138 + (200 - 138 - 24) / 2 = 157, arrowY 83, fieldY 55, amountX 189, timeX
     * 149 and removeY 112.
     */
    private static Layout layout(Object geometry) throws Exception {
        int outputX = intField(geometry, "outputX");
        int outputY = intField(geometry, "outputY");
        int outputSize = intField(geometry, "outputSize");
        int inputX = (Integer) callPrivate("compressorInputX", geometry);
        int amountW = intField(geometry, "amountW");

        // The slot row moves 20 pixels above the original output row; the slot labels sit 13 above
        // it.
        int slotY = outputY - 20;
        int inputRight = inputX + outputSize;
        // The max(0, ...) keeps the arrow from starting left of the input slot's right edge when
        // the gap is narrower than the arrow.
        int arrowX = inputRight + Math.max(0, (outputX - inputRight - ARROW_WIDTH) / 2);
        int arrowY = slotY + Math.max(0, (outputSize - ARROW_HEIGHT) / 2);

        // The fields sit 25 pixels above the slots, above the slot labels.
        int fieldY = slotY - 25;
        // Centers the amount field over the output slot; when the field is wider than the slot it
        // extends to the left.
        int amountX = outputX + (outputSize - amountW) / 2;
        int timeX = arrowX + ARROW_WIDTH / 2 - amountW / 2;
        // The checkbox keeps its original X; only its row moves, to 14 pixels below the slots.
        int removeX = intField(geometry, "removeX");
        int removeY = slotY + outputSize + 14;

        // Both slots share outputSize as their size, and both number fields share amountW as their
        // width.
        return new Layout(inputX, outputX, slotY, outputSize, arrowX, arrowY, amountX, timeX, fieldY, amountW, removeX, removeY);
    }

    // Translates a position in the compact layout to the matching position in the original layout.
    private static Point mapToOld(Object geometry, Layout layout, double mouseX, double mouseY, boolean press) throws Exception {
        int oldOutputY = intField(geometry, "outputY");
        int oldAmountX = intField(geometry, "amountX");
        int oldAmountY = intField(geometry, "amountY");
        intField(geometry, "amountW");
        // The original time field is taken to be 30 pixels below the amount field, and the
        // checkbox 29 below that.
        int oldTimeY = oldAmountY + 30;
        int oldRemoveX = intField(geometry, "removeX");
        int oldRemoveY = oldTimeY + 29;

        // Slot X values already match the original geometry, so only Y is moved onto the original
        // output row, keeping the offset inside the slot.
        if (contains(mouseX, mouseY, layout.inputX, layout.slotY, layout.slotSize, layout.slotSize)) {
            return new Point(mouseX, oldOutputY + (mouseY - layout.slotY));
        }
        if (contains(mouseX, mouseY, layout.outputX, layout.slotY, layout.slotSize, layout.slotSize)) {
            return new Point(mouseX, oldOutputY + (mouseY - layout.slotY));
        }
        // Tests run in order (slots, amount field, time field, checkbox), and the first match
        // wins. Fields use an 18 pixel tall hit box.
        if (press && contains(mouseX, mouseY, layout.amountX, layout.fieldY, layout.fieldW, 18)) {
            return new Point(oldAmountX + (mouseX - layout.amountX), oldAmountY + (mouseY - layout.fieldY));
        }
        if (press && contains(mouseX, mouseY, layout.timeX, layout.fieldY, layout.fieldW, 18)) {
            // The time field maps onto the original amount field's X, since the original time
            // field shares that column.
            return new Point(oldAmountX + (mouseX - layout.timeX), oldTimeY + (mouseY - layout.fieldY));
        }
        // The checkbox hit box is 142 by 12 pixels; the offset inside it is kept.
        if (press && contains(mouseX, mouseY, layout.removeX, layout.removeY, 142, 12)) {
            return new Point(oldRemoveX + (mouseX - layout.removeX), oldRemoveY + (mouseY - layout.removeY));
        }
        // Positions over no compact control are passed on unchanged.
        return new Point(mouseX, mouseY);
    }

    /**
     * Recomputes the layout from the current geometry, so it always matches what was just drawn.
     */
    private static void drawTooltip(Object screen, Object graphics, Object geometry, int mouseX, int mouseY) throws Exception {
        Layout layout = layout(geometry);
        Class<?> core = coreClass();
        Object tooltipStack = null;

        if (contains(mouseX, mouseY, layout.inputX, layout.slotY, layout.slotSize, layout.slotSize)) {
            tooltipStack = ((Object[]) staticValue(core, "COMPRESSOR_INPUTS"))[0];
        } else if (contains(mouseX, mouseY, layout.outputX, layout.slotY, layout.slotSize, layout.slotSize)) {
            tooltipStack = staticValue(core, "compressorOutput");
        }

        // tooltipStack stays null when the pointer is over neither slot; the tooltip is drawn only
        // when isEmpty returns false.
        Boolean empty = (Boolean) callPrivate("isEmpty", screen, tooltipStack);
        if (!empty) {
            core("renderTooltip", screen, graphics, tooltipStack, mouseX, mouseY);
        }
    }

    /**
     * Each wrapper below calls the same-named private static on CompressorEditor, chosen by the
     * runtime types of its boxed arguments.
     */
    private static void drawNumberField(Object screen, Object graphics, String label, int x, int y, int width,
                                        String value, boolean focused) throws Exception {
        callPrivate("drawNumberField", screen, graphics, label, x, y, width, value, focused);
    }

    private static void drawCheckbox(Object screen, Object graphics, String label, int x, int y, boolean checked) throws Exception {
        callPrivate("drawCheckbox", screen, graphics, label, x, y, checked);
    }

    private static void centeredText(Object screen, Object graphics, String text, int x, int w, int y, int color) throws Exception {
        callPrivate("centeredText", screen, graphics, text, x, w, y, color);
    }

    private static void renderStackInSlot(Object screen, Object graphics, Object stack, int x, int y, int size) throws Exception {
        callPrivate("renderStackInSlot", screen, graphics, stack, x, y, size);
    }

    private static boolean isCompressorMode() throws Exception {
        return (Boolean) callPrivate("isCompressorMode");
    }

    /**
     * Looks up the two-parameter invokeCore on each call. It passes the operation name and the
     * whole argument array as its two arguments.
     */
    private static Object core(String methodName, Object... args) throws Exception {
        Method method = findBaseMethod("invokeCore", 2);
        return invoke(method, methodName, args);
    }

    /**
     * The args array is passed as the varargs array itself, so its elements become the target's
     * separate arguments; an empty array calls a no-argument method.
     */
    private static Object callPrivate(String name, Object... args) throws Exception {
        return invoke(findCompatibleBaseMethod(name, args), args);
    }

    /**
     * A null receiver means only static methods work. The target's own exception is unwrapped from
     * InvocationTargetException, so callers see the original Exception or Error.
     */
    private static Object invoke(Method method, Object... args) throws Exception {
        try {
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Returns the first declared method whose name, parameter count and every argument type fit.
     * getDeclaredMethods has no fixed order, so when two overloads both fit, which one is returned
     * is not fixed either.
     */
    private static Method findCompatibleBaseMethod(String name, Object[] args) throws NoSuchMethodException {
        for (Method method : BASE.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }

            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameters.length; i++) {
                if (!compatible(parameters[i], args[i])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(BASE.getName() + "." + name + "/" + args.length);
    }

    /**
     * Matches by name and parameter count only, ignoring parameter types.
     */
    private static Method findBaseMethod(String name, int parameterCount) throws NoSuchMethodException {
        for (Method method : BASE.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(BASE.getName() + "." + name + "/" + parameterCount);
    }

    /**
     * A null argument fits any reference type but no primitive. Primitives need the exact wrapper
     * with no widening, so an Integer does not fit a long parameter.
     */
    private static boolean compatible(Class<?> parameterType, Object arg) {
        if (arg == null) {
            return !parameterType.isPrimitive();
        }
        if (!parameterType.isPrimitive()) {
            return parameterType.isInstance(arg);
        }

        return parameterType == Integer.TYPE && arg instanceof Integer
                || parameterType == Boolean.TYPE && arg instanceof Boolean
                || parameterType == Double.TYPE && arg instanceof Double
                || parameterType == Float.TYPE && arg instanceof Float
                || parameterType == Long.TYPE && arg instanceof Long
                || parameterType == Character.TYPE && arg instanceof Character
                || parameterType == Short.TYPE && arg instanceof Short
                || parameterType == Byte.TYPE && arg instanceof Byte;
    }

    /**
     * The CORE static on CompressorEditor holds the Class whose statics and geometry the editor
     * works with.
     */
    private static Class<?> coreClass() throws Exception {
        return (Class<?>) getBaseField("CORE");
    }

    /**
     * Reads a static field declared directly on CompressorEditor, ignoring superclasses.
     */
    private static Object getBaseField(String name) throws Exception {
        Field field = BASE.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Unlike getBaseField, this searches the owner and its superclasses.
     */
    private static Object staticValue(Class<?> owner, String name) throws Exception {
        Field field = findField(owner, name);
        return field.get(null);
    }

    private static int intStatic(Class<?> owner, String name) throws Exception {
        return ((Number) staticValue(owner, name)).intValue();
    }

    private static boolean booleanStatic(Class<?> owner, String name) throws Exception {
        return (Boolean) staticValue(owner, name);
    }

    private static String stringStatic(Class<?> owner, String name) throws Exception {
        Object value = staticValue(owner, name);
        // A null value becomes an empty string, so drawRecipeId always receives a String.
        return value == null ? "" : value.toString();
    }

    /**
     * Looks the field up on the instance's runtime class and accepts any Number, truncating
     * fractional values through intValue.
     */
    private static int intField(Object instance, String name) throws Exception {
        Field field = findField(instance.getClass(), name);
        return ((Number) field.get(instance)).intValue();
    }

    /**
     * Walks up the superclass chain until it runs out. The thrown exception names the class the
     * search started from, not the last one tried.
     */
    private static Field findField(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> current = owner;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + name);
    }

    /**
     * Half-open bounds: with x 10 and width 18, 27.9 is inside and 28 is outside.
     */
    private static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Writes to standard error with a fixed prefix and the throwable's toString, without a stack
     * trace.
     */
    private static void log(String message, Throwable throwable) {
        System.err.println("[KubeJS Recipe Designer] " + message + ": " + throwable);
    }

    /**
     * Screen positions of the compact layout, produced by layout and shared by drawing, tooltips
     * and click mapping.
     */
    private record Layout(int inputX, int outputX, int slotY, int slotSize, int arrowX, int arrowY,
                          int amountX, int timeX, int fieldY, int fieldW, int removeX, int removeY) {
    }

    /**
     * Uses doubles so mapped mouse positions keep their fractional part.
     */
    private record Point(double x, double y) {
    }
}
