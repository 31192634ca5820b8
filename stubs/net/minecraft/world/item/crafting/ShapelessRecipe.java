// Stand-in for Minecraft's ShapelessRecipe (host program): ingredients in any order and a result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ShapelessRecipe {
    private final List<Ingredient> ingredients;
    final ItemStack result;

    public ShapelessRecipe(List<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    public List<Ingredient> getIngredients() { return ingredients; }

    public String getType() { return "minecraft:crafting"; }
}
