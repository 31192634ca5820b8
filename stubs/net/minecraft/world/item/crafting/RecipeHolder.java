// Stand-in for Minecraft's RecipeHolder (host program): a recipe and its id.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public final class RecipeHolder<T> {
    private final ResourceLocation id;
    private final T value;

    public RecipeHolder(ResourceLocation id, T value) {
        this.id = id;
        this.value = value;
    }

    public ResourceLocation id() { return id; }

    public T value() { return value; }

    @Override public String toString() { return "RecipeHolder[id=" + id + ", value=" + value + "]"; }
}
