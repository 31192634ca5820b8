// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    Stream<ItemStack> getAllIngredients();

    /** The first stack the slot shows; an interface default, as in JEI. */
    default Optional<ItemStack> getDisplayedItemStack() {
        return getAllIngredients().findFirst();
    }
}
