// Stand-in for JEI's API (host program, not served by any registry).
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
}
