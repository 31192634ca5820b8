/*
 * Two static hooks that accept a client, a screen or any delegate object and return without acting
 * on them; the class cannot be instantiated.
 */
package dev.taldefen.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class DesignerReturn {
    private DesignerReturn() {
    }

    public static void keepOpen(Minecraft minecraft, Screen designerScreen) {
        // Intentionally does nothing.
    }

    public static void ignoreDelegate(Object ignoredDelegate) {
        // Intentionally does nothing.
    }
}
