/*
 * Intercepts the mouse and key hooks of a recipe editor screen before CompressorEditor sees them,
 * so that in compressor mode a left click on the amount box focuses that box and keys stop
 * reaching CompressorEditor while it has focus. All of the state lives in static fields of
 * CustomRecipeEditor, CompressorEditor and EditorOverlay, which are read and written by
 * reflection. Each hook either returns its own code (1 for a click handled here, -1 for a key held
 * back) or hands the event to the matching CompressorEditor hook. openDuplicateOverlay sets a
 * status message and then forwards to ExportRouting.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class CompressorAmountFocus {
    private CompressorAmountFocus() {}

    public static int beforeMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        try {
            // Only a left click in compressor mode (customMode 2) on the amount box is handled
            // here. Every other click, and any reflection failure, falls through to CompressorEditor.
            if (button == 0 && isCompressorMode()) {
                // geometry is a private static method of CustomRecipeEditor that is called with
                // the screen. Only the box's x, y and width are read from its result, and the hit
                // test uses a fixed height of 18.
                Object g = privateStatic(CustomRecipeEditor.class, "geometry", new Class<?>[]{Object.class}, screen);
                // The hit test is half-open. With amountX 10 and amountW 50, a click at x 59.9 is
                // inside, while a click at x 60 misses and falls through.
                if (contains(mouseX, mouseY, intField(g, "amountX"), intField(g, "amountY"), intField(g, "amountW"), 18)) {
                    // Focus moves to the amount field alone, so the recipe-id and time fields lose
                    // focus and selection. Returning 1 keeps CompressorEditor from also handling this
                    // click.
                    setStatic(CustomRecipeEditor.class, "recipeIdFocused", false);
                    setStatic(CustomRecipeEditor.class, "amountFocused", true);
                    setStatic(CustomRecipeEditor.class, "amountSelectAll", true);
                    setStatic(CompressorEditor.class, "timeFocused", false);
                    setStatic(CompressorEditor.class, "timeSelectAll", false);
                    return 1;
                }
            }
        } catch (Throwable error) {
            // The failure is only logged, and the click still goes on to CompressorEditor below.
            System.out.println("[KRD v1.1] Input Amount focus repair failed: " + error);
        }
        return CompressorEditor.beforeMouseClicked(screen, mouseX, mouseY, button);
    }

    /**
     * Releases are never filtered, even for a press that was handled above.
     */
    public static int beforeMouseReleased(Object screen, double mouseX, double mouseY, int button) {
        return CompressorEditor.beforeMouseReleased(screen, mouseX, mouseY, button);
    }

    public static int beforeKeyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        try {
            // While the amount field has focus in compressor mode, keys return -1 without reaching
            // CompressorEditor. A failed lookup lets them through.
            if (isCompressorMode() && boolStatic(CustomRecipeEditor.class, "amountFocused")) {
                return -1;
            }
        } catch (Throwable ignored) {
        }
        return CompressorEditor.beforeKeyPressed(screen, keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters follow the same rule as key presses.
     */
    public static int beforeCharTyped(Object screen, char chr, int modifiers) {
        try {
            if (isCompressorMode() && boolStatic(CustomRecipeEditor.class, "amountFocused")) {
                return -1;
            }
        } catch (Throwable ignored) {
        }
        return CompressorEditor.beforeCharTyped(screen, chr, modifiers);
    }

    public static void openDuplicateOverlay(Object screen, int filesToReplace, String targetPath) {
        try {
            // The status is set before the overlay opens. Its own failures are swallowed, so they
            // never stop the overlay call.
            setVisibleStatus("File already exists");
            // getDeclaredMethod searches only ExportRouting itself, and setAccessible lets a
            // private method be called.
            Method method = ExportRouting.class.getDeclaredMethod("openDuplicateOverlay", Object.class, int.class, String.class);
            method.setAccessible(true);
            method.invoke(null, screen, filesToReplace, targetPath);
        } catch (Throwable error) {
            System.out.println("[KRD v1.1] duplicate-file warning failed: " + error);
        }
    }

    private static void setVisibleStatus(String value) {
        try {
            Method method = CustomRecipeEditor.class.getDeclaredMethod("status", String.class);
            method.setAccessible(true);
            method.invoke(null, value);
        } catch (Throwable ignored) {
        }
        // This sits in its own try so the EditorOverlay fields still update when the status method
        // is missing or throws.
        try {
            setStatic(EditorOverlay.class, "statusText", value);
            // The message stays visible for 3200 ms from now, and statusSuccess false marks it as
            // not a success message.
            setStatic(EditorOverlay.class, "statusUntil", System.currentTimeMillis() + 3200L);
            setStatic(EditorOverlay.class, "statusSuccess", false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Throws if customMode is missing or not a Number. Every caller catches this and delegates to
     * CompressorEditor.
     */
    private static boolean isCompressorMode() throws Exception {
        return intStatic(CustomRecipeEditor.class, "customMode") == 2;
    }

    private static boolean contains(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int intStatic(Class<?> type, String name) throws Exception {
        Field field = findField(type, name);
        field.setAccessible(true);
        // Any Number type is accepted. A null value throws a NullPointerException.
        return ((Number) field.get(null)).intValue();
    }

    private static boolean boolStatic(Class<?> type, String name) throws Exception {
        Field field = findField(type, name);
        field.setAccessible(true);
        // Unboxing throws if the field holds null or a non-Boolean.
        return (Boolean) field.get(null);
    }

    private static int intField(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return ((Number) field.get(target)).intValue();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = findField(type, name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Walks from the given class up through its superclasses, so an inherited private field is
     * found too. The declaration nearest the given class wins.
     */
    private static Field findField(Class<?> type, String name) throws Exception {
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
     * Unlike findField, this looks only at the class itself and never at its superclasses.
     */
    private static Object privateStatic(Class<?> type, String name, Class<?>[] args, Object... values) throws Exception {
        Method method = type.getDeclaredMethod(name, args);
        method.setAccessible(true);
        return method.invoke(null, values);
    }
}
