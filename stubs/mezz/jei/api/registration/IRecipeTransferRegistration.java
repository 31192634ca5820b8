// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.registration;

import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface IRecipeTransferRegistration {
    <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> handler);
}
