package dev.taldefen;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import dev.taldefen.client.CustomRecipeEditor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import standin.GameClient;

/** Starts the stand-in game client in a fresh game directory, and reads the mod's state. */
public final class Play {
    private Play() {}

    /** A client whose game directory is a new temporary folder; each test class runs in its own JVM. */
    public static GameClient client(String... lines) {
        try {
            Path dir = Files.createTempDirectory("krd-game");
            System.setProperty("user.dir", dir.toString());
            return new GameClient().run(lines);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path gameDir() {
        return Path.of(System.getProperty("user.dir"));
    }

    public static String read(String relative) {
        try {
            return Files.readString(gameDir().resolve(relative));
        } catch (IOException e) {
            throw new AssertionError("no file " + relative, e);
        }
    }

    /** The designer inside the open KrdContainerScreen. */
    public static Object designer(GameClient client) {
        return get(client.minecraft().screen, "delegate");
    }

    /** An int field of the object, or a static one when target is a Class. */
    public static int num(Object target, String name) {
        return (Integer) get(target, name);
    }

    /** The item id of a stack, "-" for none. */
    public static String id(Object stack) {
        ItemStack item = (ItemStack) stack;
        return item == null || item.isEmpty() ? "-" : String.valueOf(BuiltInRegistries.ITEM.getKey(item.getItem()));
    }

    public static String click(int x, int y) {
        return "click " + x + " " + y;
    }

    /** Click points ("x y") of the vanilla editor, from the designer's layout fields. */
    public static String listItem(GameClient client, int index) {
        Object d = designer(client);
        int half = num(d, "gridSlot") / 2;
        return (num(d, "gridX") + index * (num(d, "gridSlot") + num(d, "gridGap")) + half) + " " + (num(d, "gridY") + half);
    }

    /** A slot of the 3x3 grid, in row-major order. */
    public static String slot(GameClient client, int index) {
        Object d = designer(client);
        int size = num(d, "recipeSlotSize"), step = size + num(d, "recipeSlotGap");
        return (num(d, "recipeInputX") + index % 3 * step + size / 2) + " " + (num(d, "recipeInputY") + index / 3 * step + size / 2);
    }

    public static String output(GameClient client) {
        Object d = designer(client);
        int half = num(d, "recipeOutputSize") / 2;
        return (num(d, "recipeOutputX") + half) + " " + (num(d, "recipeOutputY") + half);
    }

    /** The amount box above the output. */
    public static String amount(GameClient client) {
        Object d = designer(client);
        return (num(d, "recipeOutputX") + num(d, "recipeOutputSize") / 2) + " " + (num(d, "recipeOutputY") - 13);
    }

    public static String idField(GameClient client) {
        Object d = designer(client);
        return (num(d, "centerX") + num(d, "centerW") / 2) + " " + (num(d, "centerY") + 21);
    }

    /** "Export KubeJS", bottom right. */
    public static String export(GameClient client) {
        Object d = designer(client);
        return (num(d, "outerX") + num(d, "outerW") - 56) + " " + (num(d, "outerY") + num(d, "outerH") - 17);
    }

    /** A button of the "Recipe ID already exists" dialog: Cancel 82, Replace 92, Create 180 wide, 8 apart, centred. */
    public static String dialogButton(GameClient client, int offset) {
        Object d = designer(client);
        int width = num(d, "width");
        int panelW = Math.min(480, Math.max(410, width - 80));
        return ((width - panelW) / 2 + (panelW - 370) / 2 + offset) + " " + ((num(d, "height") - 94) / 2 + 72);
    }

    /** Frames pass until the recipe type list's eased scroll reaches the wheel's target. */
    public static void settle(GameClient client) throws InterruptedException {
        for (int i = 0; i < 50 && !get(CustomRecipeEditor.class, "typeScroll").equals(get(CustomRecipeEditor.class, "typeScrollTarget")); i++) {
            Thread.sleep(40);
            client.run("scroll 0 0 0");
        }
    }

    /** Calls a private static method that takes one Object. */
    public static Object call(Class<?> owner, String name, Object argument) throws Exception {
        Method method = owner.getDeclaredMethod(name, Object.class);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    /** Drags the index-th item of JEI's list (first page, first row) to the point. */
    public static String drag(Object screen, int index, int x, int y) {
        int pitch = num(screen, "gridSlot") + num(screen, "gridGap");
        return "drag " + (num(screen, "gridX") + index * pitch + 8) + " " + (num(screen, "gridY") + 8) + " " + x + " " + y;
    }

    /** A field of the object, or a static field when target is a Class. */
    public static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class<?> c ? c : target.getClass();
            for (; type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target instanceof Class<?> ? null : target);
                } catch (NoSuchFieldException ignored) {
                    // Look in the superclass.
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no field " + name);
    }
}
