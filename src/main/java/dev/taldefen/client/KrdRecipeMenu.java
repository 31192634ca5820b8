package dev.taldefen.client;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side menu behind KrdContainerScreen. It has no slots and no menu type; JEI's import
 * handler finds it by its class alone.
 */
public final class KrdRecipeMenu extends AbstractContainerMenu {
    public KrdRecipeMenu(int containerId) {
        super(null, containerId);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No slots, so nothing moves.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
