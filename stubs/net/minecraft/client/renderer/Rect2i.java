// Stand-in for Minecraft's Rect2i (host program, not served by any registry).
package net.minecraft.client.renderer;

public class Rect2i {
    private final int x, y, width, height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    @Override public String toString() { return "Rect2i[" + x + "," + y + " " + width + "x" + height + "]"; }
}
