// Stand-in for Minecraft's EditBox (host program): a one-line text field with a cursor, selection,
// clipboard keys, focus on click, a responder and a maximum length.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox {
    private final Font font;
    private final int x, y, width, height;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean focused;
    private int cursor;
    private int highlight;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setCanLoseFocus(boolean canLoseFocus) { this.canLoseFocus = canLoseFocus; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = highlight = value.length();
        changed();
    }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        }
        int textX = textX(), textY = y + (height - 8) / 2;
        if (cursor != highlight) {
            int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
            graphics.fill(textX + font.width(value.substring(0, from)), textY - 1, textX + font.width(value.substring(0, to)), textY + 9, 0xFF3050C0);
        }
        // This stub draws the whole value with no horizontal scrolling, so long text runs past the
        // box, and the cursor below never blinks; Minecraft's EditBox scrolls to keep the cursor
        // visible and blinks it.
        graphics.drawString(font, value, textX, textY, 0xFFE0E0E0, true);
        if (focused) {
            int cx = textX + font.width(value.substring(0, cursor));
            graphics.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        if (canLoseFocus || inside) focused = inside;
        if (!inside || button != 0) return false;
        cursor = highlight = indexAt(mouseX);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }

    /** Dragging with the left button selects from where the click put the cursor. */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!focused || button != 0) return false;
        cursor = indexAt(mouseX);
        return true;
    }

    /**
     * With Ctrl held, Minecraft's EditBox moves the cursor and deletes by whole words for the
     * arrow keys and Backspace; here these keys always act on one character.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!focused) return false;
        boolean shift = (modifiers & 1) != 0, ctrl = (modifiers & 2) != 0;
        if (ctrl && keyCode == 65) { highlight = 0; cursor = value.length(); return true; }
        if (ctrl && keyCode == 67) { clipboard(selected()); return true; }
        if (ctrl && keyCode == 88) { clipboard(selected()); insert(""); return true; }
        if (ctrl && keyCode == 86) { insert(Minecraft.getInstance().keyboardHandler.getClipboard()); return true; }
        switch (keyCode) {
            case 259 -> { if (cursor == highlight && cursor > 0) highlight = cursor - 1; insert(""); }
            case 261 -> { if (cursor == highlight && cursor < value.length()) highlight = cursor + 1; insert(""); }
            case 263 -> moveTo(cursor == highlight || shift ? cursor - 1 : Math.min(cursor, highlight), shift);
            case 262 -> moveTo(cursor == highlight || shift ? cursor + 1 : Math.max(cursor, highlight), shift);
            case 268 -> moveTo(0, shift);
            case 269 -> moveTo(value.length(), shift);
            default -> { return false; }
        }
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!focused || Character.isISOControl(codePoint) || codePoint == '\u00a7') return false;
        insert(String.valueOf(codePoint));
        return true;
    }

    private void moveTo(int position, boolean select) {
        cursor = Math.max(0, Math.min(value.length(), position));
        if (!select) highlight = cursor;
    }

    private String selected() { return value.substring(Math.min(cursor, highlight), Math.max(cursor, highlight)); }

    /** Replaces the selection with text, cut to the room the maximum length leaves. */
    private void insert(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        int room = maxLength - value.length() + (to - from);
        String added = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, from) + added + value.substring(to);
        cursor = highlight = from + added.length();
        changed();
    }

    private void clipboard(String text) { Minecraft.getInstance().keyboardHandler.setClipboard(text); }

    private void changed() { if (responder != null) responder.accept(value); }

    private int textX() { return bordered ? x + 4 : x; }

    /**
     * The index assumes 6 pixels per character and no scroll, so for example a click 15 pixels
     * right of the text start rounds 2.5 to 3. Minecraft's EditBox measures with the actual font
     * from its scrolled display position instead.
     */
    private int indexAt(double mouseX) {
        return Math.max(0, Math.min(value.length(), (int) Math.round((mouseX - textX()) / 6.0)));
    }
}
