// Stand-in for Minecraft's SmeltingRecipe (host program): one ingredient and a result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe {
    final Ingredient ingredient;
    final ItemStack result;

    public SmeltingRecipe(Ingredient ingredient, ItemStack result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    public List<Ingredient> getIngredients() { return List.of(ingredient); }

    public String getType() { return "minecraft:smelting"; }
}
