// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IFocusFactory getFocusFactory();
}
