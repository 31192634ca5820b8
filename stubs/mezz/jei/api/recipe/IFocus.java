// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.recipe;

/** A role and the ingredient it is about. */
public interface IFocus<V> {
    RecipeIngredientRole getRole();

    V getIngredient();
}
