// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IIngredientFilter getIngredientFilter();

    IJeiHelpers getJeiHelpers();

    IRecipesGui getRecipesGui();
}
