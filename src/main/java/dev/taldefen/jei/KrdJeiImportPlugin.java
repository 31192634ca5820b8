/*
 * Connects the recipe designer to JEI in two ways. The first hands JEI's recipe-transfer action
 * for any KrdRecipeMenu to V11Layer.importFromJei. The second marks the designer screen as an area
 * JEI must keep its overlays out of. On a real transfer, the handler passes the last open
 * KrdContainerScreen to DesignerReturn.keepOpen. It never reports an error back to JEI, so import
 * problems only appear in the log.
 */
package dev.taldefen.jei;

import dev.taldefen.client.DesignerReturn;
import dev.taldefen.client.KrdContainerScreen;
import dev.taldefen.client.KrdRecipeMenu;
import dev.taldefen.client.V11Layer;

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

@JeiPlugin
public final class KrdJeiImportPlugin implements IModPlugin {
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("kubejs_recipe_designer", "jei_recipe_import");

    @Override public ResourceLocation getPluginUid() { return UID; }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        registration.addUniversalRecipeTransferHandler(new KrdImportHandler());
        System.out.println("[KRD v1.1] Registered JEI import handler for KrdRecipeMenu");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(KrdContainerScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(KrdContainerScreen screen) {
                // The single rectangle starts at the origin and spans the width and height the
                // screen reports, so JEI leaves the whole designer area alone.
                return List.of(new Rect2i(0, 0, screen.getKrdScreenWidth(), screen.getKrdScreenHeight()));
            }
        });
        System.out.println("[KRD v1.1] Registered full-screen JEI exclusion area");
    }

    @SuppressWarnings("deprecation")
    private static final class KrdImportHandler implements IUniversalRecipeTransferHandler<KrdRecipeMenu> {
        @Override public Class<? extends KrdRecipeMenu> getContainerClass() { return KrdRecipeMenu.class; }
        /**
         * No menu type is given, so the handler is identified only through the container class
         * above.
         */
        @Override public Optional<MenuType<KrdRecipeMenu>> getMenuType() { return Optional.empty(); }

        @Override
        public IRecipeTransferError transferRecipe(
                KrdRecipeMenu menu,
                Object recipe,
                IRecipeSlotsView view,
                Player player,
                boolean maxTransfer,
                boolean doTransfer
        ) {
            // JEI also calls this with doTransfer false to check the button; V11Layer receives
            // that flag and decides what to do.
            String warning = V11Layer.importFromJei(recipe, view, doTransfer);
            // A non-null warning is only logged and is not turned into a JEI error.
            if (warning != null) System.err.println("[KRD v1.1] JEI import warning: " + warning);
            // The screen is touched only on a real transfer, not on the check JEI makes to decide
            // the button's state.
            if (doTransfer) {
                KrdContainerScreen screen = KrdContainerScreen.getLastOpenScreen();
                // If no screen has been recorded, getLastOpenScreen gives null and this step is
                // skipped.
                if (screen != null) DesignerReturn.keepOpen(Minecraft.getInstance(), screen);
            }
            // Returning null tells JEI there is no error, so the transfer is always treated as
            // allowed.
            return null;
        }
    }
}
