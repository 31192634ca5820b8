// Stand-in for Minecraft's chat Component (host program, not served by any registry).
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
