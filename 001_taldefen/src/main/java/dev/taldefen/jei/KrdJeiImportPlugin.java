package dev.taldefen.jei;

import dev.taldefen.client.KrdContainerScreen;
import dev.taldefen.client.KrdRecipeMenu;
import dev.taldefen.client.Test29Import;
import dev.taldefen.client.Test39Return;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/**
 * Registers the KRD recipe-designer menu as a universal JEI transfer target.
 *
 * A recipe transfer from JEI into the KRD menu is routed here and handed to
 * Test29Import, which turns the recipe into an editor draft.
 */
@JeiPlugin
public final class KrdJeiImportPlugin implements IModPlugin {

    /**
     * Kept distinct from KrdJeiPlugin's "jei_plugin" path, because both classes register as
     * separate JEI plugins in the same namespace.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
            "kubejs_recipe_designer", "jei_recipe_import");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        registration.addUniversalRecipeTransferHandler(new KrdImportHandler());
        System.out.println("[KRD v1.0.0] Registered JEI import handler for KrdRecipeMenu");
    }

    /**
     * Claims the whole editor screen as an extra GUI area so JEI keeps its
     * panels out of it.
     */
    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(KrdContainerScreen.class, new IGuiContainerHandler<KrdContainerScreen>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(KrdContainerScreen screen) {
                // A single rectangle from the top-left corner to the screen's current size. It is
                // rebuilt on every call, so it follows the editor's present dimensions.
                return List.of(
                        new Rect2i(0, 0, screen.getKrdScreenWidth(), screen.getKrdScreenHeight()));
            }
        });
        System.out.println("[KRD v1.0.0] Registered full-screen JEI exclusion area");
    }

    /** Universal handler: accepts any recipe transfer into the KRD menu. */
    private static final class KrdImportHandler implements IUniversalRecipeTransferHandler<KrdRecipeMenu> {

        @Override
        public Class<? extends KrdRecipeMenu> getContainerClass() {
            // With no menu type given, JEI matches this handler by this container class alone.
            return KrdRecipeMenu.class;
        }

        @Override
        public Optional<MenuType<KrdRecipeMenu>> getMenuType() {
            return Optional.empty(); // universal: no specific menu type
        }

        @Override
        public IRecipeTransferError transferRecipe(KrdRecipeMenu menu, Object recipe, IRecipeSlotsView recipeSlots,
                                                   Player player, boolean maxTransfer, boolean doTransfer) {
            // This also runs when JEI only checks whether a transfer is possible (doTransfer
            // false). The draft code is told which case applies.
            String warning = Test29Import.importFromJei(recipe, recipeSlots, doTransfer);
            // A warning is only logged. It never becomes a transfer error.
            if (warning != null) {
                System.err.println("[KRD Test 35] JEI import warning: " + warning);
            }
            // After a real transfer, keep the editor screen open.
            if (doTransfer) {
                KrdContainerScreen ours = KrdContainerScreen.getLastOpenScreen();
                // When no editor screen has been recorded, nothing is kept open.
                if (ours != null) Test39Return.keepOpen(Minecraft.getInstance(), ours);
            }
            // Returning null reports success to JEI, so every recipe shows as transferable, even
            // one that produced a warning.
            return null; // no transfer error
        }
    }
}
