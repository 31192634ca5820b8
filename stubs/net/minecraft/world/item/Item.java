// Stand-in for Minecraft's Item (host program): a name and a maximum stack size.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Item {
    private final Component name;
    private final int maxStackSize;

    public Item(Component name, int maxStackSize) {
        this.name = name;
        this.maxStackSize = maxStackSize;
    }

    public Component getName() { return name; }

    public int getMaxStackSize() { return maxStackSize; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
