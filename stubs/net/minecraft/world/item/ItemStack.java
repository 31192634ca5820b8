// Stand-in for Minecraft's ItemStack (host program): an item, a count and data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }

    public Item getItem() { return item; }

    /**
     * Ignores any custom name component, which Minecraft's getHoverName prefers.
     */
    public Component getHoverName() { return item == null ? Component.literal("Air") : item.getName(); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public int getMaxStackSize() { return item == null ? 64 : item.getMaxStackSize(); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    /**
     * Returns nothing here; Minecraft's set returns the previous value.
     */
    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    @Override public String toString() { return getCount() + " " + item; }
}
