// Stand-in for Minecraft's DataComponentType (host program): a key for a stack's data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
