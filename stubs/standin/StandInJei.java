// Stand-in for JEI's runtime (host program, not served by any registry): the ingredient list
// with its search text, the focus factory, the recipes screen, and the registrations that
// plug-ins make.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * One object stands in for JEI's runtime, ingredient filter, helpers, focus factory, recipes
 * screen and both registrations. Registered transfer handlers and GUI handlers are only stored.
 * Unlike JEI, whose recipes screen lists the recipes or uses for a focus, show only reports the
 * focus and opens a screen that draws its title on a dark fill.
 */
public final class StandInJei implements IJeiRuntime, IIngredientFilter, IJeiHelpers, IFocusFactory, IRecipesGui,
        IRecipeTransferRegistration, IGuiHandlerRegistration {
    final List<ItemStack> items = new ArrayList<>();
    final List<IUniversalRecipeTransferHandler<?>> transferHandlers = new ArrayList<>();
    final Map<Class<?>, IGuiContainerHandler<?>> guiHandlers = new LinkedHashMap<>();
    private final Consumer<String> report;
    private String filterText = "";

    StandInJei(Consumer<String> report) { this.report = report; }

    @Override public IIngredientFilter getIngredientFilter() { return this; }
    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IRecipesGui getRecipesGui() { return this; }
    @Override public IFocusFactory getFocusFactory() { return this; }

    @Override public String getFilterText() { return filterText; }

    @Override public void setFilterText(String filterText) { this.filterText = filterText == null ? "" : filterText; }

    /** JEI's order; each word of the search must be in the name or id, "@word" in the namespace. */
    @Override
    public List<ItemStack> getFilteredItemStacks() {
        List<ItemStack> out = new ArrayList<>();
        String[] words = filterText.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (ItemStack stack : items) {
            String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) {
                if (word.isEmpty()) continue;
                // Only "@" is special here: a word starting with a prefix JEI gives another
                // meaning to, such as "#" or "$", is matched as plain text against the name and
                // id.
                matches &= word.startsWith("@") ? id.substring(0, id.indexOf(':')).contains(word.substring(1)) : name.contains(word) || id.contains(word);
            }
            if (matches) out.add(stack);
        }
        return out;
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        return new IFocus<>() {
            @Override public RecipeIngredientRole getRole() { return role; }
            @Override public V getIngredient() { return ingredient; }
        };
    }

    /** Opens JEI's recipes screen over the current one: recipes for OUTPUT, uses for INPUT. */
    @Override
    public <V> void show(IFocus<V> focus) {
        String what = focus.getRole() == RecipeIngredientRole.OUTPUT ? "recipes" : "uses";
        Object ingredient = focus.getIngredient();
        String id = ingredient instanceof ItemStack stack ? String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())) : String.valueOf(ingredient);
        report.accept("JEI " + what + " " + focus.getRole() + " " + id);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new RecipesScreen(minecraft.screen, "JEI " + what + ": " + id));
    }

    @Override
    public <C extends net.minecraft.world.inventory.AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> handler) {
        transferHandlers.add(handler);
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> guiHandler) {
        guiHandlers.put(guiClass, guiHandler);
    }

    /** JEI's recipes screen: it remembers the screen it was opened over, and Escape goes back. */
    public static final class RecipesScreen extends Screen {
        public final Screen parent;

        RecipesScreen(Screen parent, String title) {
            super(Component.literal(title));
            this.parent = parent;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xFF202020);
            graphics.drawString(font, getTitle().getString(), 10, 10, 0xFFFFFFFF, false);
        }

        @Override
        public void onClose() { minecraft.setScreen(parent); }
    }
}
