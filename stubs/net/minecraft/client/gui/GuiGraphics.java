// Stand-in for Minecraft's GuiGraphics (host program, not a renderer): draws rectangles, plain
// text, items (a square with the initials of their id) and tooltips into an image.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private static final java.awt.Font TEXT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    private static final Font ITEM_FONT = new Font();

    private final Graphics2D g;
    private final AffineTransform base;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    /** Draws GUI coordinates into the image, each GUI pixel being scale image pixels. */
    public GuiGraphics(BufferedImage image, int scale) {
        this.g = image.createGraphics();
        this.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        this.g.setFont(TEXT);
        this.base = AffineTransform.getScaleInstance(scale, scale);
    }

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare(color);
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * dropShadow is ignored here, while Minecraft draws a darker offset copy of the text beneath
     * it when dropShadow is true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return x;
        prepare(color);
        g.drawString(text, x, y + 8);
        return x + font.width(text);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        fill(x, y, x + 16, y + 16, 0xFF000000 | (id.hashCode() & 0x7F7F7F) | 0x404040);
        drawString(ITEM_FONT, initials(id), x + 2, y + 4, 0xFFFFFFFF, false);
        if (stack.getCount() > 1) drawString(ITEM_FONT, String.valueOf(stack.getCount()), x + 10, y + 9, 0xFFFFFF55, false);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        String name = stack.getHoverName().getString();
        int x = mouseX + 12, y = mouseY - 12;
        fill(x - 3, y - 3, x + font.width(name) + 3, y + font.lineHeight + 3, 0xF0100010);
        drawString(font, name, x, y, 0xFFFFFFFF, false);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = transform().createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)).getBounds();
        if (!scissors.isEmpty()) area = area.intersection(scissors.peek());
        scissors.push(area);
    }

    /**
     * An empty scissor stack is quietly left alone here, whereas Minecraft's scissor stack throws
     * on underflow.
     */
    public void disableScissor() { if (!scissors.isEmpty()) scissors.pop(); }

    private AffineTransform transform() {
        AffineTransform t = new AffineTransform(base);
        t.concatenate(pose.last());
        return t;
    }

    private void prepare(int color) {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
        g.setTransform(transform());
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(new Color(color, true));
    }

    private static String initials(String id) {
        String path = id.substring(id.indexOf(':') + 1);
        StringBuilder out = new StringBuilder();
        for (String part : path.split("[_/]")) if (!part.isEmpty() && out.length() < 2) out.append(Character.toUpperCase(part.charAt(0)));
        return out.toString();
    }
}
