/*
 * Draws two small toggle boxes with shrunken labels while the mode that
 * CustomModeGuards.isAvaritiaMode reports is active, and turns left clicks on them into flips of
 * static flags held by CustomRecipeEditor and AvaritiaTableExport. All of it runs through
 * reflection. Box positions come from CustomRecipeEditor.geometry(screen), drawing uses that
 * class's static fill, outline and text helpers, and the screen's own drawSearchBox is called
 * last. afterRender and handleMouseClicked apply the same offsets, so the drawn boxes and their
 * hit areas line up. Clicks left unclaimed, and every click outside that mode, go on to
 * AvaritiaTableExport.handleMouseClicked.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Avaritia-only compact checkboxes for the remove-original and shapeless options, plus the search box.
 */
public final class AvaritiaCheckboxes {
    /**
     * Resolved during class initialization. A missing class throws a RuntimeException there, so
     * the first call to any method here fails.
     */
    private static final Class<?> CORE = loadCore();
    private static final Class<?> SHAPELESS_CORE = loadShapelessCore();

    /**
     * SIZE is the box side in pixels. MOVE_UP lifts both boxes above geometry's removeY, and GAP
     * is the vertical space between them.
     */
    private static final int SIZE = 12;
    private static final int MOVE_UP = 3;
    private static final int GAP = 2;
    private static final float LABEL_SCALE = 0.75f;
    private static final int BOX_BACKGROUND = 0xFF20262E;
    private static final int BLUE_OUTLINE = 0xFF8CA1BE;
    private static final int CHECKED_FILL = 0xFF74B9F2;
    private static final int TEXT = 0xFFD5DEEA;

    private AvaritiaCheckboxes() {}

    /**
     * Any failure, such as a missing field or method, is printed and ends drawing for that frame
     * without breaking the render. Example: removeX 40 and removeY 50 put the remove box at
     * (40,47) and the shapeless box at (40,47+12+2=61).
     */
    public static void afterRender(Object screen, Object guiGraphics, int mouseX, int mouseY) {
        if (screen == null || guiGraphics == null || !CustomModeGuards.isAvaritiaMode()) return;
        try {
            Object g = geometry(screen);
            int x = intField(g, "removeX");
            int removeY = intField(g, "removeY") - MOVE_UP;
            int shapelessY = removeY + SIZE + GAP;
            drawCheckbox(screen, guiGraphics, "Remove original", x, removeY, isRemoveOriginal());
            drawCheckbox(screen, guiGraphics, "Shapeless recipe", x, shapelessY, isShapeless());
            drawSearchBox(screen, guiGraphics);
        } catch (Throwable t) {
            System.err.println("[KRD v1.1] Could not draw compact Re:Avaritia checkboxes/search field");
            t.printStackTrace();
        }
    }

    /**
     * Only left clicks (button 0) made while the mode is active are tested here.
     */
    public static boolean handleMouseClicked(Object screen, double mouseX, double mouseY, int button) {
        if (screen == null || button != 0 || !CustomModeGuards.isAvaritiaMode()) {
            return AvaritiaTableExport.handleMouseClicked(screen, mouseX, mouseY, button);
        }
        try {
            Object g = geometry(screen);
            int x = intField(g, "removeX");
            int removeY = intField(g, "removeY") - MOVE_UP;
            int shapelessY = removeY + SIZE + GAP;
            // Each toggle is followed by pushCurrentHistory, so the new flag value is recorded
            // before the click is consumed.
            if (contains(mouseX, mouseY, x, shapelessY, SIZE, SIZE)) {
                setShapeless(!isShapeless());
                invokeCoreNoArgs("pushCurrentHistory");
                return true;
            }
            if (contains(mouseX, mouseY, x, removeY, SIZE, SIZE)) {
                setRemoveOriginal(!isRemoveOriginal());
                invokeCoreNoArgs("pushCurrentHistory");
                return true;
            }
            // Label areas swallow the click without toggling.
            if (contains(mouseX, mouseY, x + SIZE, removeY, 142, SIZE)
                    || contains(mouseX, mouseY, x + SIZE, shapelessY, 142, SIZE)) {
                return true;
            }
            // A click inside the box at its unshifted removeY position (without MOVE_UP) is also
            // consumed without toggling.
            if (contains(mouseX, mouseY, x, intField(g, "removeY"), SIZE, SIZE)) return true;
        } catch (Throwable t) {
            System.err.println("[KRD v1.1] Could not handle compact Re:Avaritia checkbox click");
            t.printStackTrace();
            // On failure the click is consumed, not passed on.
            return true;
        }
        return AvaritiaTableExport.handleMouseClicked(screen, mouseX, mouseY, button);
    }

    public static boolean allowStatus(String text) { return AvaritiaTableExport.allowStatus(text); }

    /**
     * fill receives corner coordinates while outline receives width and height, which matches how
     * the arguments are passed. A checked box gets an inner square inset 3 px on each side, 6×6
     * for SIZE 12. The label starts 5 px to the right of the box.
     */
    private static void drawCheckbox(Object screen, Object g, String label, int x, int y, boolean checked) throws ReflectiveOperationException {
        draw("fill", screen, g, x, y, x + SIZE, y + SIZE, BOX_BACKGROUND);
        draw("outline", screen, g, x, y, SIZE, SIZE, BLUE_OUTLINE);
        if (checked) {
            draw("fill", screen, g, x + 3, y + 3, x + SIZE - 3, y + SIZE - 3, CHECKED_FILL);
        }
        scaledText(screen, g, label, x + SIZE + 5, y + 3, TEXT, LABEL_SCALE);
    }

    /**
     * Pushes the pose, scales it, and divides the coordinates by the scale so the text lands at
     * the requested screen position. For example, x 100 at 0.75 becomes round(133.33)=133, which
     * draws at about 99.75. The finally block pops only when both the pose and popPose were found.
     */
    private static void scaledText(Object screen, Object g, String text, int x, int y, int color, float scale) throws ReflectiveOperationException {
        Object pose = null;
        Method pop = null;
        try {
            Method poseMethod = findMethod(g.getClass(), "pose", 0);
            poseMethod.setAccessible(true);
            pose = poseMethod.invoke(g);
            Method push = findMethod(pose.getClass(), "pushPose", 0);
            pop = findMethod(pose.getClass(), "popPose", 0);
            Method scale3 = findMethod(pose.getClass(), "scale", 3);
            push.setAccessible(true); pop.setAccessible(true); scale3.setAccessible(true);
            push.invoke(pose); scale3.invoke(pose, scale, scale, 1f);
            text(screen, g, text, Math.round(x / scale), Math.round(y / scale), color);
        } catch (Throwable t) {
            // Fall back to unscaled text if the pose stack is unavailable.
            text(screen, g, text, x, y + 1, color);
        } finally {
            if (pose != null && pop != null) { try { pop.invoke(pose); } catch (Throwable ignored) {} }
        }
    }

    /**
     * Looks the method up by name and a single parameter, so a private or inherited drawSearchBox
     * on the screen is also reached.
     */
    private static void drawSearchBox(Object screen, Object g) throws ReflectiveOperationException {
        Method m = findMethod(screen.getClass(), "drawSearchBox", 1);
        m.setAccessible(true);
        m.invoke(screen, g);
    }

    /**
     * geometry is a static method that takes the screen as Object. Its result must expose int
     * fields removeX and removeY, which intField reads.
     */
    private static Object geometry(Object screen) throws ReflectiveOperationException {
        Method m = CORE.getDeclaredMethod("geometry", Object.class);
        m.setAccessible(true);
        return m.invoke(null, screen);
    }

    /**
     * Both flags are static fields, so they are read and written with a null target.
     */
    private static boolean isRemoveOriginal() throws ReflectiveOperationException { return coreField("avaritiaRemoveOriginal").getBoolean(null); }
    private static void setRemoveOriginal(boolean value) throws ReflectiveOperationException { coreField("avaritiaRemoveOriginal").setBoolean(null, value); }
    private static boolean isShapeless() throws ReflectiveOperationException { return shapelessField().getBoolean(null); }
    private static void setShapeless(boolean value) throws ReflectiveOperationException { shapelessField().setBoolean(null, value); }

    private static Field shapelessField() throws ReflectiveOperationException {
        Field f = SHAPELESS_CORE.getDeclaredField("shapelessRecipe");
        f.setAccessible(true);
        return f;
    }

    private static Field coreField(String name) throws ReflectiveOperationException { Field f = CORE.getDeclaredField(name); f.setAccessible(true); return f; }
    private static void invokeCoreNoArgs(String name) throws ReflectiveOperationException { Method m = CORE.getDeclaredMethod(name); m.setAccessible(true); m.invoke(null); }

    /**
     * Walks up the class chain so inherited fields are found. It throws NoSuchFieldException once
     * no superclass is left.
     */
    private static int intField(Object target, String name) throws ReflectiveOperationException {
        Class<?> c = target.getClass();
        while (c != null) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.getInt(target); }
            catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Returns the first method matching name and parameter count, ignoring parameter types, and
     * checks the class itself before its superclasses.
     */
    private static Method findMethod(Class<?> cls, String name, int args) throws NoSuchMethodException {
        Class<?> c = cls;
        while (c != null) { for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args) return m; c = c.getSuperclass(); }
        throw new NoSuchMethodException(name);
    }

    private static Class<?> loadCore() {
        try { return Class.forName("dev.taldefen.client.CustomRecipeEditor"); }
        catch (ReflectiveOperationException exception) { throw new RuntimeException(exception); }
    }

    private static Class<?> loadShapelessCore() {
        try { return Class.forName("dev.taldefen.client.AvaritiaTableExport"); }
        catch (ReflectiveOperationException exception) { throw new RuntimeException(exception); }
    }

    /**
     * Looks up the exact signature (Object, Object, five ints) on every call.
     */
    private static void draw(String name, Object screen, Object g, int x1, int y1, int x2, int y2, int color) throws ReflectiveOperationException {
        Method m = CORE.getDeclaredMethod(name, Object.class, Object.class, int.class, int.class, int.class, int.class, int.class);
        m.setAccessible(true); m.invoke(null, screen, g, x1, y1, x2, y2, color);
    }
    private static void text(Object screen, Object g, String text, int x, int y, int color) throws ReflectiveOperationException {
        Method m = CORE.getDeclaredMethod("text", Object.class, Object.class, String.class, int.class, int.class, int.class);
        m.setAccessible(true); m.invoke(null, screen, g, text, x, y, color);
    }
    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     * With x 40 and width 12, this covers 40 up to but not including 52.
     */
    private static boolean contains(double mx, double my, int x, int y, int width, int height) { return mx >= x && my >= y && mx < x + width && my < y + height; }
}
