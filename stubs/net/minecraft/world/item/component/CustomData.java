// Stand-in for Minecraft's CustomData component (host program): wraps a compound tag.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    public CompoundTag getUnsafe() { return tag; }

    @Override public String toString() { return tag.toString(); }
}
