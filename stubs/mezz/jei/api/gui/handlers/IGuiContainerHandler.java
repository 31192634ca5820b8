// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.gui.handlers;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    default List<Rect2i> getGuiExtraAreas(T containerScreen) {
        return List.of();
    }
}
