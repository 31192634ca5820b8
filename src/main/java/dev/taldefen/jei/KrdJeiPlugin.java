/*
 * Keeps the JEI runtime that JEI hands over once it is ready, and offers static helpers that read
 * JEI's item list order and open its recipe or uses view for an item. Until onRuntimeAvailable has
 * run, each helper returns an empty list or false without calling JEI. Any Throwable from JEI is
 * logged and turned into the same empty or false result.
 */
package dev.taldefen.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class KrdJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("kubejs_recipe_designer", "jei_plugin");
    /**
     * Volatile because JEI's callback writes it while the static helpers read it; each helper
     * copies it into a local once and uses only that copy.
     */
    private static volatile IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid() { return UID; }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        System.out.println("[KubeJS Recipe Designer v1.1] JEI runtime available.");
    }

    public static boolean isReady() { return runtime != null; }

    public static List<Object> getJeiOrderedItemStacks() {
        IJeiRuntime current = runtime;
        if (current == null) return List.of();
        try {
            IIngredientFilter filter = current.getIngredientFilter();
            String prior = filter.getFilterText();
            // Clear any active search so the full list is read, then restore it
            boolean rawOrderRequested = prior == null || prior.isEmpty();
            if (!rawOrderRequested) filter.setFilterText("");
            // The copy is taken before the search text is restored.
            ArrayList<ItemStack> stacks = new ArrayList<>(filter.getFilteredItemStacks());
            if (!rawOrderRequested) filter.setFilterText(prior);
            // It is copied again so the result can be returned as a List<Object>.
            return new ArrayList<>(stacks);
        } catch (Throwable t) {
            System.err.println("[KubeJS Recipe Designer v1.1] Could not read JEI item order:");
            t.printStackTrace();
            return List.of();
        }
    }

    public static boolean showRecipes(Object ingredient) {
        // An OUTPUT focus asks JEI for recipes that produce the item, while showUses below uses
        // INPUT for recipes that consume it.
        return show(ingredient, RecipeIngredientRole.OUTPUT);
    }

    public static boolean showUses(Object ingredient) {
        return show(ingredient, RecipeIngredientRole.INPUT);
    }

    @SuppressWarnings("deprecation")
    private static boolean show(Object ingredient, RecipeIngredientRole role) {
        IJeiRuntime current = runtime;
        // Ingredients other than ItemStack return false without calling JEI.
        if (current == null || !(ingredient instanceof ItemStack stack)) return false;
        try {
            IFocus<ItemStack> focus = current.getJeiHelpers()
                    .getFocusFactory()
                    .createFocus(role, VanillaTypes.ITEM_STACK, stack);
            current.getRecipesGui().show(focus);
            // True only means the view was requested without an exception being thrown.
            return true;
        } catch (Throwable t) {
            System.err.println("[KubeJS Recipe Designer v1.1] Could not open JEI recipes/uses:");
            t.printStackTrace();
            return false;
        }
    }
}
