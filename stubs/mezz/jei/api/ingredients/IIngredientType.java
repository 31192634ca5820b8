// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
