// Stand-in for Minecraft's Ingredient (host program): the stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] values;

    private Ingredient(ItemStack[] values) { this.values = values; }

    public static Ingredient of(ItemStack... stacks) { return new Ingredient(stacks); }

    public ItemStack[] getItems() { return values.clone(); }
}
