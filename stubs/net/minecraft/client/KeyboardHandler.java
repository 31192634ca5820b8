// Stand-in for Minecraft's KeyboardHandler (host program): holds the clipboard text.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
