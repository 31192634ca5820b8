package dev.taldefen.client;

/**
 * v1.1 integration layer: routes screen events through {@link AvaritiaGridCorrection},
 * {@link AvaritiaCheckboxes}, {@link CustomModeGuards} and {@link CompressorJeiImport}.
 */
public final class V11Layer {
    private V11Layer() {}

    private static final class ImportData {
        private final String recipeId;
        private final Object[] inputs;
        private final Object output;
        private final int amount;
        private final int tier;
        private final int nonEmptyInputs;

        private ImportData(String recipeId, Object[] inputs, Object output, int amount, int tier, int nonEmptyInputs) {
            this.recipeId = recipeId;
            this.inputs = inputs;
            this.output = output;
            this.amount = amount;
            this.tier = tier;
            this.nonEmptyInputs = nonEmptyInputs;
        }
    }

    public static void afterRender(Object screen, Object g, int mx, int my) { AvaritiaGridCorrection.afterRender(screen, g, mx, my); AvaritiaCheckboxes.afterRender(screen, g, mx, my); }

    /**
     * A left click on the custom export button goes to CustomRecipeEditor first.
     * Otherwise the bridge gets the click, and anything it leaves unhandled is
     * checked against the hidden vanilla UI.
     */
    public static boolean mouseClicked(Object screen, double mx, double my, int b) {
        // Only a left click over the export button reaches CustomRecipeEditor, and if that leaves it
        // unhandled the click continues to the bridge.
        if (b == 0 && CustomModeGuards.isCustomExportButton(screen, mx, my)
                && CustomRecipeEditor.mouseClicked(screen, mx, my, b)) return true;
        if (AvaritiaGridCorrection.mouseClicked(screen, mx, my, b)) return true;
        return CustomModeGuards.blocksHiddenVanillaClick(screen, mx, my, b);
    }

    /**
     * Release events not handled by the bridge are always consumed in custom
     * mode, cancelling any hidden vanilla drop.
     */
    public static boolean mouseReleased(Object screen, double mx, double my, int b) {
        if (AvaritiaGridCorrection.mouseReleased(screen, mx, my, b)) return true;
        if (CustomModeGuards.isCustomMode()) { CustomModeGuards.cancelHiddenVanillaDrop(screen); return true; }
        return false;
    }

    public static boolean mouseScrolled(Object screen, double mx, double my, double dx, double dy) { return AvaritiaGridCorrection.mouseScrolled(screen, mx, my, dx, dy); }
    public static boolean keyPressed(Object screen, int key, int scan, int modifiers) { return AvaritiaGridCorrection.keyPressed(screen, key, scan, modifiers); }
    public static boolean charTyped(Object screen, char c, int modifiers) { return AvaritiaGridCorrection.charTyped(screen, c, modifiers); }

    /**
     * CompressorJeiImport tries the compressor import first. The sentinel
     * "__KRD_NOT_COMPRESSOR__" means it did not apply, so the request goes to
     * the regular importer unchanged.
     */
    public static String importFromJei(Object holder, Object layout, boolean button) {
        String compressor = CompressorJeiImport.importCompressorFromJei(holder, layout, button);
        // A null from the compressor import is not the sentinel, so it is returned as is and never
        // reaches the regular importer.
        if (!CompressorJeiImport.NOT_COMPRESSOR.equals(compressor)) return compressor;
        return AvaritiaGridCorrection.importFromJei(holder, layout, button);
    }

}
