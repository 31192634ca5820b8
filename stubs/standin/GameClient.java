// The stand-in game client (host program, not rebuilt): starts the mod as NeoForge and JEI do,
// keeps a player in a world, runs a script of a player's input, ticks and renders after each
// line, saves screenshots and prints what the host sees. It names no class of the mod: the @Mod
// and @JeiPlugin classes are found by their annotations in the mod files on the class path.
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class GameClient {
    private static final int GUI_SCALE = 2;
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("ENTER", 257), Map.entry("ESCAPE", 256),
            Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261), Map.entry("LEFT", 263), Map.entry("RIGHT", 262),
            Map.entry("UP", 265), Map.entry("DOWN", 264), Map.entry("HOME", 268), Map.entry("END", 269), Map.entry("TAB", 258));

    /** Every line the host printed. */
    public final List<String> log = new ArrayList<>();
    private final Path gameDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    private final StandInJei jei = new StandInJei(this::report);
    private final Set<String> mods = new LinkedHashSet<>();
    private int width = 480;
    private int height = 270;
    private Minecraft minecraft;
    private int mouseX;
    private int mouseY;
    private BufferedImage frame;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        if (args.length != 1) {
            System.err.println("usage: GameClient SCRIPT");
            System.exit(2);
        }
        new GameClient().run(Files.readAllLines(Path.of(args[0])).toArray(new String[0]));
    }

    /** Runs script lines; the mod starts at the first line that is not size, mods or item. */
    public GameClient run(String... lines) {
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> words = Arrays.asList(line.split("\\s+"));
            String command = words.get(0);
            List<String> args = words.subList(1, words.size());
            switch (command) {
                case "size" -> { width = Integer.parseInt(args.get(0)); height = Integer.parseInt(args.get(1)); if (minecraft != null) minecraft.resize(width, height); }
                case "mods" -> mods.addAll(args);
                case "item" -> jei.items.add(itemLine(args));
                default -> {
                    start();
                    input(command, args);
                    // Only the Post tick event is posted, once per input line; NeoForge posts Pre
                    // and Post on every game tick.
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                    render();
                }
            }
        }
        return this;
    }

    public Minecraft minecraft() { return minecraft; }

    /** The last frame, one GUI pixel being GUI_SCALE image pixels. */
    public BufferedImage frame() { return frame; }

    private void input(String command, List<String> args) {
        Screen screen = minecraft.screen;
        switch (command) {
            case "key" -> {
                String name = args.get(0).toUpperCase(Locale.ROOT);
                int code = KEYS.containsKey(name) ? KEYS.get(name) : name.length() == 1 ? name.charAt(0) : Integer.parseInt(name);
                int modifiers = (args.contains("shift") ? 1 : 0) | (args.contains("ctrl") ? 2 : 0);
                if (screen != null) screen.keyPressed(code, 0, modifiers);
                else KeyMapping.click(code);
            }
            case "type" -> {
                String text = String.join(" ", args);
                for (char c : text.toCharArray()) if (minecraft.screen != null) minecraft.screen.charTyped(c, 0);
            }
            case "click" -> {
                move(args.get(0), args.get(1));
                int button = args.size() > 2 ? Integer.parseInt(args.get(2)) : 0;
                if (screen != null) screen.mouseClicked(mouseX, mouseY, button);
                if (minecraft.screen != null) minecraft.screen.mouseReleased(mouseX, mouseY, button);
            }
            case "drag" -> {
                move(args.get(0), args.get(1));
                int fromX = mouseX, fromY = mouseY;
                if (screen != null) screen.mouseClicked(mouseX, mouseY, 0);
                move(args.get(2), args.get(3));
                if (minecraft.screen != null) minecraft.screen.mouseDragged(mouseX, mouseY, 0, mouseX - fromX, mouseY - fromY);
                if (minecraft.screen != null) minecraft.screen.mouseReleased(mouseX, mouseY, 0);
            }
            case "scroll" -> {
                move(args.get(0), args.get(1));
                if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(args.get(2)));
            }
            case "transfer" -> transfer(args);
            case "leave" -> {
                minecraft.player = null;
                minecraft.level = null;
                minecraft.setScreen(null);
                report("left the world");
            }
            case "shot" -> {
                try {
                    ImageIO.write(frame, "png", gameDir.resolve(args.get(0)).toFile());
                    report("screenshot " + args.get(0));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            default -> throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /**
     * JEI's "+": the universal handler for the menu of the open screen (or of the screen JEI's
     * recipes screen was opened over) checks, then transfers; then JEI returns to that screen.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void transfer(List<String> args) {
        Screen screen = minecraft.screen;
        Screen target = screen instanceof StandInJei.RecipesScreen recipes ? recipes.parent : screen;
        TransferRecipes.Transfer transfer = TransferRecipes.build(args, this::stack);
        if (target instanceof AbstractContainerScreen<?> container) {
            AbstractContainerMenu menu = container.getMenu();
            // Only universal handlers are tried; JEI also looks up handlers registered for a
            // specific menu class and recipe type.
            for (IUniversalRecipeTransferHandler handler : jei.transferHandlers) {
                if (!handler.getContainerClass().isInstance(menu)) continue;
                report("JEI transfer " + args.get(0) + " " + args.get(1));
                // maxTransfer is always false here; JEI passes true when shift is held on the +
                // button.
                handler.transferRecipe(menu, transfer.recipe(), transfer.slots(), minecraft.player, false, false);
                handler.transferRecipe(menu, transfer.recipe(), transfer.slots(), minecraft.player, false, true);
                if (screen != target) minecraft.setScreen(target);
                return;
            }
        }
        report("JEI has no transfer handler for this screen");
    }

    /** JEI's extra GUI areas for the open screen, from the registered container handlers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<?> guiExtraAreas() {
        for (Map.Entry<Class<?>, IGuiContainerHandler<?>> entry : jei.guiHandlers.entrySet()) {
            if (entry.getKey().isInstance(minecraft.screen)) return ((IGuiContainerHandler) entry.getValue()).getGuiExtraAreas((AbstractContainerScreen) minecraft.screen);
        }
        return List.of();
    }

    /** The menu classes that JEI has universal transfer handlers for. */
    public List<Class<?>> transferHandlerClasses() {
        List<Class<?>> out = new ArrayList<>();
        for (IUniversalRecipeTransferHandler<?> handler : jei.transferHandlers) out.add(handler.getContainerClass());
        return out;
    }

    private void render() {
        frame = new BufferedImage(width * GUI_SCALE, height * GUI_SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(frame, GUI_SCALE);
        graphics.fill(0, 0, width, height, 0xFF3A5F2A);
        if (minecraft.screen != null) minecraft.screen.render(graphics, mouseX, mouseY, 0F);
    }

    private void move(String x, String y) {
        mouseX = Integer.parseInt(x);
        mouseY = Integer.parseInt(y);
    }

    private void report(String text) {
        log.add(text);
        System.out.println("[host] " + text);
    }

    /** Loads the mods, as NeoForge and then JEI do, and puts a player in a world. */
    private void start() {
        if (minecraft != null) return;
        System.setProperty("java.awt.headless", "true");
        // The event bus logs through log4j's API; its simple logger needs no logging backend.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // Only ids from the script's mods lines count as loaded; the started mod's own id is not
        // added, though NeoForge's ModList reports every loaded mod, itself included.
        ModList.get().setLoaded(mods);
        minecraft = new Minecraft(gameDir.toFile(), width, height, screen -> report("screen " + (screen == null ? "none" : screen.getClass().getSimpleName())));
        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) continue;
            construct(type, modBus);
            report("loaded mod " + mod.value());
        }
        modBus.post(new RegisterKeyMappingsEvent());
        List<IModPlugin> plugins = new ArrayList<>();
        for (Class<?> type : classes) if (type.isAnnotationPresent(JeiPlugin.class)) plugins.add((IModPlugin) construct(type, modBus));
        // Only these three plugin hooks run; JEI also calls the other registration methods, such
        // as registerCategories and registerRecipes, before onRuntimeAvailable.
        for (IModPlugin plugin : plugins) plugin.registerRecipeTransferHandlers(jei);
        for (IModPlugin plugin : plugins) plugin.registerGuiHandlers(jei);
        for (IModPlugin plugin : plugins) plugin.onRuntimeAvailable(jei);
        report("JEI plugins " + plugins.size());
        minecraft.player = new LocalPlayer(Component.literal("Player"), new ClientPacketListener(command -> report("command " + command)));
        minecraft.level = new ClientLevel();
    }

    private static Object construct(Class<?> type, IEventBus modBus) {
        try {
            var constructor = type.getDeclaredConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> param = constructor.getParameterTypes()[i];
                // Parameters other than IEventBus and Dist get null; NeoForge also injects the
                // mod's ModContainer.
                args[i] = param == IEventBus.class ? modBus : param == Dist.class ? Dist.CLIENT : null;
            }
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct " + type.getName(), e);
        }
    }

    /** The classes of every mod file (a folder or jar with META-INF/neoforge.mods.toml). */
    private static List<Class<?>> modClasses() {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = GameClient.class.getClassLoader();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                List<String> names = new ArrayList<>();
                if (url.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (JarEntry entry : jar.stream().toList()) names.add(entry.getName());
                    }
                } else {
                    Path root = Paths.get(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.forEach(file -> names.add(root.relativize(file).toString().replace(File.separatorChar, '/')));
                    }
                }
                for (String name : names) {
                    if (!name.endsWith(".class") || name.contains("module-info")) continue;
                    try {
                        out.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
                    } catch (Throwable ignored) {
                        // A class that cannot load is not a mod or plug-in class.
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not scan the mod files", e);
        }
        return out;
    }

    /** item ID NAME... [{singularity=NS:PATH}] */
    private ItemStack itemLine(List<String> args) {
        List<String> words = new ArrayList<>(args);
        String singularity = null;
        String last = words.get(words.size() - 1);
        if (last.startsWith("{singularity=") && last.endsWith("}")) {
            singularity = last.substring("{singularity=".length(), last.length() - 1);
            words.remove(words.size() - 1);
        }
        String name = words.size() > 1 ? String.join(" ", words.subList(1, words.size())) : null;
        ItemStack stack = new ItemStack(item(words.get(0), name), 1);
        if (singularity != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", singularity);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /** The registered item of that id, registered (named after its path) when new. */
    private static Item item(String id, String name) {
        ResourceLocation key = ResourceLocation.parse(id);
        Item item = BuiltInRegistries.ITEM.get(key);
        if (item == null) item = BuiltInRegistries.ITEM.register(key, new Item(Component.literal(name != null ? name : key.getPath()), 64));
        return item;
    }

    private ItemStack stack(String id, int count) {
        return id.equals("-") ? ItemStack.EMPTY : new ItemStack(item(id, null), count);
    }
}
