/*
 * Reaches into the recipe editor classes through reflection, reading and writing their private
 * static fields and calling their private static methods by name. The click hook handles left
 * clicks in compressor mode: it rebuilds the compact layout from the editor geometry, hit-tests
 * the two 18-pixel-high input boxes, and moves the focus flags across the editor classes. It
 * returns 1 when it handled the click and PASS otherwise. The render hook draws a timed status
 * line above the search box and, in crafting mode, a fixed line of text below the slot grid. Any
 * reflection failure is printed and swallowed.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 压缩机模式下金额/时间输入框的点击聚焦处理。
 *
 * - 在 mouseClicked 前根据布局命中检测金额/时间输入框，命中时直接设置焦点并返回 1，
 *   否则返回 PASS 交给默认处理。
 *
 * 同时在渲染后绘制状态行和合成模式下的彩蛋文字。
 */
public final class CompressorFocusAndStatus {
    private CompressorFocusAndStatus() {}

    /**
     * Sentinel telling the caller to run the default click handling; Integer.MIN_VALUE is distinct
     * from the handled result 1.
     */
    public static final int PASS = Integer.MIN_VALUE;

    public static int beforeCompressorMouseClicked(Object self, double mouseX, double mouseY, int button) {
        try {
            // Only the left button (0) is handled, and only while customMode is 2.
            if (button != 0 || !isCompressorMode()) return PASS;
            // The private static geometry(Object) result for this screen is passed to
            // CompactCompressorLayout.layout to get the box positions.
            Object geometry = callStaticPrivate(CustomRecipeEditor.class, "geometry", new Class<?>[]{Object.class}, self);
            Method layoutMethod = CompactCompressorLayout.class.getDeclaredMethod("layout", Object.class);
            layoutMethod.setAccessible(true);
            Object layout = layoutMethod.invoke(null, geometry);
            int amountX = intField(layout, "amountX");
            int timeX = intField(layout, "timeX");
            int fieldY = intField(layout, "fieldY");
            int fieldW = intField(layout, "fieldW");
            // Both boxes share fieldY, fieldW and height 18; with amountX=100, fieldW=40 and
            // fieldY=50, a click hits the amount box for x in [100,140) and y in [50,68).
            boolean hitAmount = contains(mouseX, mouseY, amountX, fieldY, fieldW, 18);
            boolean hitTime = contains(mouseX, mouseY, timeX, fieldY, fieldW, 18);
            if (!hitAmount && !hitTime) return PASS;

            // Recipe id focus is always cleared, and each select-all flag is set together with its
            // focus flag, so the box that was not clicked loses focus.
            setStatic(CustomRecipeEditor.class, "recipeIdFocused", false);
            setStatic(CustomRecipeEditor.class, "amountFocused", hitAmount);
            setStatic(CustomRecipeEditor.class, "amountSelectAll", hitAmount);
            setStatic(CompressorEditor.class, "timeFocused", hitTime);
            setStatic(CompressorEditor.class, "timeSelectAll", hitTime);
            return 1;
        } catch (Throwable e) {
            System.out.println("[KRD v1.1] compressor focus fix failed: " + e);
            return PASS;
        }
    }

    /**
     * Both draws share one try, so a failure in drawStatus also skips the crafting text.
     */
    public static void afterRender(Object self, Object graphics) {
        try {
            drawStatus(self, graphics);
            drawCraftingEasterEgg(self, graphics);
        } catch (Throwable e) {
            System.out.println("[KRD v1.1] overlay render failed: " + e);
        }
    }

    private static void drawStatus(Object self, Object graphics) throws Exception {
        Class<?> c = EditorOverlay.class;
        String text = String.valueOf(getStatic(c, "statusText"));
        long until = ((Number) getStatic(c, "statusUntil")).longValue();
        // The status hides once the current time passes statusUntil, in epoch milliseconds.
        if (text == null || text.isEmpty() || System.currentTimeMillis() > until) return;
        boolean ok = (Boolean) getStatic(c, "statusSuccess");
        int centerX = intField(self, "centerX");
        int centerW = intField(self, "centerW");
        int searchY = intField(self, "searchY");
        Method textWidth = c.getDeclaredMethod("textWidth", Object.class, String.class);
        textWidth.setAccessible(true);
        int w = ((Number) textWidth.invoke(null, self, text)).intValue();
        // Centred in the centre column and clamped to its left edge: centerX=200, centerW=100,
        // w=60 gives x=220, and a wider text starts at centerX; the colour is green on success,
        // red otherwise.
        int x = centerX + Math.max(0, (centerW - w) / 2);
        int y = searchY - 16;
        Method drawText = c.getDeclaredMethod("drawText", Object.class, Object.class, String.class, int.class, int.class, int.class);
        drawText.setAccessible(true);
        drawText.invoke(null, self, graphics, text, x, y, ok ? 0xFF77DD77 : 0xFFFF7777);
    }

    private static void drawCraftingEasterEgg(Object self, Object graphics) throws Exception {
        int custom = ((Number) getStatic(CustomRecipeEditor.class, "customMode")).intValue();
        int mode = ((Number) getStatic(RecipeEditorLogic.class, "currentMode")).intValue();
        // Drawn only when both customMode and currentMode are 0.
        if (custom != 0 || mode != 0) return;

        String text = "Jdoe_7 did not make this";
        int x = intField(self, "recipeInputX") + 2;
        // The text sits 8 px below three slot rows and two gaps; slot size 18 and gap 2 give
        // recipeInputY + 62.
        int y = intField(self, "recipeInputY") + 3 * intField(self, "recipeSlotSize") + 2 * intField(self, "recipeSlotGap") + 8;
        Method drawText = EditorOverlay.class.getDeclaredMethod("drawText", Object.class, Object.class, String.class, int.class, int.class, int.class);
        drawText.setAccessible(true);
        drawText.invoke(null, self, graphics, text, x, y, 0xFF242A33);
    }

    private static boolean isCompressorMode() throws Exception {
        return ((Number) getStatic(CustomRecipeEditor.class, "customMode")).intValue() == 2;
    }

    /**
     * Half-open rectangle: the right and bottom edges are excluded.
     */
    private static boolean contains(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int intField(Object o, String name) throws Exception {
        Field f = findField(o.getClass(), name);
        f.setAccessible(true);
        return ((Number) f.get(o)).intValue();
    }

    /**
     * Walks up the superclass chain so inherited fields are found, and throws NoSuchFieldException
     * when no class declares the name.
     */
    private static Field findField(Class<?> c, String name) throws Exception {
        Class<?> cur = c;
        while (cur != null) {
            try { return cur.getDeclaredField(name); } catch (NoSuchFieldException ignored) {}
            cur = cur.getSuperclass();
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The null receiver works only for static fields.
     */
    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = findField(c, name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = findField(c, name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /**
     * Unlike findField, getDeclaredMethod searches only c itself, not its superclasses.
     */
    private static Object callStaticPrivate(Class<?> c, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
