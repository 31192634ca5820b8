// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.runtime;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IIngredientFilter {
    String getFilterText();

    void setFilterText(String filterText);

    List<ItemStack> getFilteredItemStacks();
}
