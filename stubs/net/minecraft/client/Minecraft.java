// Stand-in for Minecraft's client (host program, not rebuilt): holds the player, world, font,
// clipboard, game directory and the open screen, as the mod reads them.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** The GUI-scaled window size that screens are laid out in. */
    private int guiWidth;
    private int guiHeight;
    /** The host's report of each screen change. */
    private final Consumer<Screen> screenListener;

    public Minecraft(File gameDirectory, int guiWidth, int guiHeight, Consumer<Screen> screenListener) {
        this.gameDirectory = gameDirectory;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.screenListener = screenListener;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) screen.init(this, width, height);
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** Closes the old screen (removed()), then sizes and initialises the new one. */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        screen = newScreen;
        if (old != null && old != newScreen) old.removed();
        if (newScreen != null) newScreen.init(this, guiWidth, guiHeight);
        screenListener.accept(newScreen);
    }
}
