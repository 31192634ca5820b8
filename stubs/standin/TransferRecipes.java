// Stand-in for the recipes that JEI hands to a transfer handler (host program): the recipe,
// wrapped in a RecipeHolder as JEI 19 does, and the slots JEI's category shows for it.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/**
 * Builds a recipe and a JEI-style slot list from text arguments, wrapping the recipe in a
 * RecipeHolder under the given id. Shaped, shapeless and table recipes get a full square grid of
 * input slots, where slots outside the pattern hold no stacks, followed by one output slot;
 * smelting and compressor recipes get one input slot and one output slot. The table and compressor
 * classes implement no recipe interface, and their getType returns a fixed id string, whereas
 * Minecraft's Recipe.getType returns a RecipeType.
 */
final class TransferRecipes {
    /** A recipe and the slots of its JEI layout. */
    record Transfer(Object recipe, IRecipeSlotsView slots) {}

    private TransferRecipes() {}

    /**
     * args: KIND ID ..., with KIND one of shaped W H OUT[*N] IN..., shapeless OUT[*N] IN...,
     * smelting OUT[*N] IN, avaritia TIER W H OUT[*N] IN..., compressor OUT IN COUNT TIME.
     * stacks turns "ID[*N]" or "-" into a stack.
     */
    static Transfer build(List<String> args, BiFunction<String, Integer, ItemStack> stacks) {
        String kind = args.get(0);
        ResourceLocation id = ResourceLocation.parse(args.get(1));
        List<String> rest = args.subList(2, args.size());
        List<SlotView> slots = new ArrayList<>();
        Object recipe;
        switch (kind) {
            case "shaped" -> {
                int w = Integer.parseInt(rest.get(0)), h = Integer.parseInt(rest.get(1));
                ItemStack out = stack(rest.get(2), stacks);
                List<Ingredient> inputs = ingredients(rest.subList(3, rest.size()), stacks);
                recipe = new ShapedRecipe(w, h, inputs, out);
                grid(slots, inputs, w, 3);
                slots.add(new SlotView(RecipeIngredientRole.OUTPUT, out));
            }
            case "shapeless" -> {
                ItemStack out = stack(rest.get(0), stacks);
                List<Ingredient> inputs = ingredients(rest.subList(1, rest.size()), stacks);
                recipe = new ShapelessRecipe(inputs, out);
                grid(slots, inputs, 3, 3);
                slots.add(new SlotView(RecipeIngredientRole.OUTPUT, out));
            }
            case "smelting" -> {
                ItemStack out = stack(rest.get(0), stacks);
                Ingredient input = ingredients(rest.subList(1, 2), stacks).get(0);
                recipe = new SmeltingRecipe(input, out);
                slots.add(new SlotView(RecipeIngredientRole.INPUT, input.getItems()));
                slots.add(new SlotView(RecipeIngredientRole.OUTPUT, out));
            }
            case "avaritia" -> {
                int tier = Integer.parseInt(rest.get(0));
                int w = Integer.parseInt(rest.get(1)), h = Integer.parseInt(rest.get(2));
                ItemStack out = stack(rest.get(3), stacks);
                List<Ingredient> inputs = ingredients(rest.subList(4, rest.size()), stacks);
                recipe = new TableRecipe(tier, w, h, inputs, out);
                grid(slots, inputs, w, tier * 2 + 1);
                slots.add(new SlotView(RecipeIngredientRole.OUTPUT, out));
            }
            case "compressor" -> {
                ItemStack out = stack(rest.get(0), stacks);
                Ingredient input = ingredients(rest.subList(1, 2), stacks).get(0);
                recipe = new CompressorRecipe(input, out, Integer.parseInt(rest.get(2)), Integer.parseInt(rest.get(3)));
                slots.add(new SlotView(RecipeIngredientRole.INPUT, input.getItems()));
                slots.add(new SlotView(RecipeIngredientRole.OUTPUT, out));
            }
            default -> throw new IllegalArgumentException("unknown recipe kind " + kind);
        }
        List<IRecipeSlotView> views = new ArrayList<>(slots);
        return new Transfer(new RecipeHolder<>(id, recipe), () -> views);
    }

    /** The recipe's w-wide pattern laid out from the top left of a side x side grid of input slots. */
    private static void grid(List<SlotView> slots, List<Ingredient> inputs, int w, int side) {
        for (int row = 0; row < side; row++) {
            for (int col = 0; col < side; col++) {
                int index = row * w + col;
                boolean inside = col < w && index < inputs.size();
                slots.add(new SlotView(RecipeIngredientRole.INPUT, inside ? inputs.get(index).getItems() : new ItemStack[0]));
            }
        }
    }

    private static ItemStack stack(String spec, BiFunction<String, Integer, ItemStack> stacks) {
        int star = spec.indexOf('*');
        return star < 0 ? stacks.apply(spec, 1) : stacks.apply(spec.substring(0, star), Integer.parseInt(spec.substring(star + 1)));
    }

    private static List<Ingredient> ingredients(List<String> specs, BiFunction<String, Integer, ItemStack> stacks) {
        List<Ingredient> out = new ArrayList<>();
        for (String spec : specs) out.add(spec.equals("-") ? Ingredient.EMPTY : Ingredient.of(stack(spec, stacks)));
        return out;
    }

    /** One slot of JEI's layout; getDisplayedItemStack is JEI's interface default. */
    static final class SlotView implements IRecipeSlotView {
        private final RecipeIngredientRole role;
        private final List<ItemStack> stacks;

        SlotView(RecipeIngredientRole role, ItemStack... stacks) {
            this.role = role;
            this.stacks = Arrays.asList(stacks);
        }

        @Override public RecipeIngredientRole getRole() { return role; }

        @Override public Stream<ItemStack> getAllIngredients() { return stacks.stream(); }

        @Override public String toString() { return role + " " + stacks; }
    }

    /** A Re:Avaritia extreme table recipe of a tier (1 sculk 3x3 to 4 extreme 9x9). */
    static final class TableRecipe {
        private final int tier;
        private final int width;
        private final int height;
        private final List<Ingredient> ingredients;
        final ItemStack result;

        TableRecipe(int tier, int width, int height, List<Ingredient> ingredients, ItemStack result) {
            this.tier = tier;
            this.width = width;
            this.height = height;
            this.ingredients = ingredients;
            this.result = result;
        }

        public int getTier() { return tier; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public List<Ingredient> getIngredients() { return ingredients; }
        public String getType() { return "avaritia:shaped_table"; }

        @Override public String toString() { return "TableRecipe[type=avaritia:shaped_table, tier=" + tier + "]"; }
    }

    /** A Re:Avaritia compressor recipe: COUNT inputs over TIME ticks give the result. */
    static final class CompressorRecipe {
        private final Ingredient input;
        final ItemStack result;
        private final int inputCount;
        private final int timeCost;

        CompressorRecipe(Ingredient input, ItemStack result, int inputCount, int timeCost) {
            this.input = input;
            this.result = result;
            this.inputCount = inputCount;
            this.timeCost = timeCost;
        }

        public List<Ingredient> getIngredients() { return List.of(input); }
        public int getInputCount() { return inputCount; }
        public int getTimeCost() { return timeCost; }
        public String getType() { return "avaritia:compressor"; }

        @Override public String toString() { return "CompressorRecipe[type=avaritia:compressor]"; }
    }

}
