package dev.taldefen;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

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
