// Stand-in for Minecraft's ShapedRecipe (host program): a width x height pattern and a result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ShapedRecipe {
    private final int width;
    private final int height;
    private final List<Ingredient> ingredients;
    final ItemStack result;

    public ShapedRecipe(int width, int height, List<Ingredient> ingredients, ItemStack result) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public List<Ingredient> getIngredients() { return ingredients; }

    /**
     * A plain string here; Minecraft's getType returns a RecipeType.
     */
    public String getType() { return "minecraft:crafting"; }
}
