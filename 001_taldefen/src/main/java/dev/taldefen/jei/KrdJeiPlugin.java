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

/**
 * Minimal JEI plugin: holds a reference to the JEI runtime so the mod can read
 * JEI's item order and open JEI's recipe screens.
 */
@JeiPlugin
public final class KrdJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
            "kubejs_recipe_designer", "jei_plugin");

    /**
     * Volatile so the runtime set in onRuntimeAvailable is visible to readers on other threads.
     * Each reader copies it to a local once, so its null check and later use see the same
     * reference.
     */
    private static volatile IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        System.out.println("[KubeJS Recipe Designer Test 20] JEI runtime available.");
    }

    public static boolean isReady() {
        return runtime != null;
    }

    /**
     * All of JEI's item stacks in JEI ordering, ignoring the current search.
     * Returns an empty list until JEI has initialized.
     */
    public static List<Object> getJeiOrderedItemStacks() {
        IJeiRuntime rt = runtime;
        if (rt == null) return List.of();
        try {
            IIngredientFilter filter = rt.getIngredientFilter();
            // Temporarily clear the search so the full list is returned, then
            // restore the user's query.
            String originalFilterText = filter.getFilterText();
            // Null is treated as no query, so the isEmpty checks below cannot throw.
            if (originalFilterText == null) originalFilterText = "";

            // The filter is only touched when a query is active, so an empty search is left alone.
            if (!originalFilterText.isEmpty()) filter.setFilterText("");
            // Copied while the search is cleared, so the list holds every item stack.
            ArrayList<Object> ordered = new ArrayList<>(filter.getFilteredItemStacks());
            if (!originalFilterText.isEmpty()) filter.setFilterText(originalFilterText);
            return new ArrayList<>(ordered);
        } catch (Throwable t) {
            System.err.println("[KubeJS Recipe Designer Test 20] Could not read JEI item order:");
            t.printStackTrace();
            return List.of();
        }
    }

    /** Opens JEI's Recipes screen for an item. */
    public static boolean showRecipes(Object stack) {
        // An OUTPUT focus lists recipes that produce the item.
        return show(stack, RecipeIngredientRole.OUTPUT);
    }

    /** Opens JEI's Uses screen for an item. */
    public static boolean showUses(Object stack) {
        // An INPUT focus lists recipes that consume the item.
        return show(stack, RecipeIngredientRole.INPUT);
    }

    private static boolean show(Object stack, RecipeIngredientRole role) {
        IJeiRuntime rt = runtime;
        // Returns false without opening anything before JEI is ready, or for anything that is not
        // an ItemStack.
        if (rt == null || !(stack instanceof ItemStack is)) return false;
        try {
            IFocus<?> focus = rt.getJeiHelpers().getFocusFactory()
                    .createFocus(role, VanillaTypes.ITEM_STACK, is);
            rt.getRecipesGui().show(focus);
            return true;
        } catch (Throwable t) {
            System.err.println("[KubeJS Recipe Designer Test 20] Could not open JEI recipes/uses:");
            t.printStackTrace();
            return false;
        }
    }
}
