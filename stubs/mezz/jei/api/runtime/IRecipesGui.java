// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    <V> void show(IFocus<V> focus);
}
