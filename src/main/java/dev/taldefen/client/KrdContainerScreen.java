/*
 * Container screen for a KrdRecipeMenu that covers the whole window and passes rendering, input
 * and removal to a RecipeDesignerScreen it owns. Building one requires a loaded client player. The
 * latest instance to be built or initialised is kept in a static field for getLastOpenScreen. On
 * init the container area is sized to the window and placed at 0,0, then the delegate is
 * initialised at the same size and handed to JeiRecipeImport.
 */
package dev.taldefen.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;

public final class KrdContainerScreen extends AbstractContainerScreen<KrdRecipeMenu> {
    /**
     * volatile so a read from another thread sees the latest instance. removed() does not clear
     * it, so it may refer to a screen that is no longer shown.
     */
    private static volatile KrdContainerScreen lastOpenScreen;

    private final RecipeDesignerScreen delegate = new RecipeDesignerScreen();

    /**
     * requirePlayer runs as the argument to this(...), before the superclass constructor, so a
     * missing player throws IllegalStateException before any menu is created.
     */
    public KrdContainerScreen() {
        this(requirePlayer());
    }

    private KrdContainerScreen(LocalPlayer player) {
        super(new KrdRecipeMenu(0), player.getInventory(), player.getName());
        lastOpenScreen = this;
    }

    private static LocalPlayer requirePlayer() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            throw new IllegalStateException("KRD cannot open because no client player or world is loaded");
        }
        return player;
    }

    public static KrdContainerScreen getLastOpenScreen() {
        return lastOpenScreen;
    }

    public int getKrdScreenWidth() {
        return this.width;
    }

    public int getKrdScreenHeight() {
        return this.height;
    }

    @Override
    protected void init() {
        // Sizing the image to the window before super.init() and pinning the origin to 0,0 after
        // it makes the container area cover the whole screen.
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        super.init();
        this.leftPos = 0;
        this.topPos = 0;
        // init runs again when the window is resized, so the static reference, the delegate's size
        // and the JeiRecipeImport registration are refreshed each time.
        lastOpenScreen = this;
        this.delegate.init(Minecraft.getInstance(), this.width, this.height);
        JeiRecipeImport.rememberScreen(this.delegate);
        System.out.println("[KRD v1.1] Opened dedicated full-screen KrdRecipeMenu screen");
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The delegate screen owns the full-screen designer background.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the delegate draws. The base container rendering is not called, so the slots and
        // tooltips of AbstractContainerScreen are not drawn here.
        this.delegate.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return this.delegate.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return this.delegate.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.delegate.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return this.delegate.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return this.delegate.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return this.delegate.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return this.delegate.isPauseScreen();
    }

    @Override
    public void removed() {
        // The delegate is cleaned up before the base screen's own removal logic runs.
        this.delegate.removed();
        super.removed();
    }
}
