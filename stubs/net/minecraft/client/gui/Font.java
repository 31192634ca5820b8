// Stand-in for Minecraft's Font (host program): a plain font of 6 pixels a character, 9 a line.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.length() * 6; }
}
