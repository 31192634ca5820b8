// Stand-in for Minecraft's KeyMapping (host program): a named key whose presses are counted until
// the mod consumes them.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    /** Called by RegisterKeyMappingsEvent: the key now receives presses. */
    public static void register(KeyMapping mapping) { if (!ALL.contains(mapping)) ALL.add(mapping); }

    /** A key press with no screen open goes to every mapping bound to that key. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) if (mapping.keyCode == keyCode) mapping.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
