package dev.taldefen.client;

/**
 * v1.1 integration layer: routes screen events through {@link V11Test9BaseX},
 * {@link Test16Patch}, {@link Test17Fix} and {@link Test35Patch}.
 */
public final class V11Test9Patch {
    private V11Test9Patch() {}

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

    public static void afterRender(Object screen, Object g, int mx, int my) { V11Test9BaseX.afterRender(screen, g, mx, my); Test16Patch.afterRender(screen, g, mx, my); }

    /**
     * A left click on the custom export button goes to V11Test3Patch first.
     * Otherwise the bridge gets the click, and anything it leaves unhandled is
     * checked against the hidden vanilla UI.
     */
    public static boolean mouseClicked(Object screen, double mx, double my, int b) {
        // Only a left click over the export button reaches V11Test3Patch, and if that leaves it
        // unhandled the click continues to the bridge.
        if (b == 0 && Test17Fix.isCustomExportButton(screen, mx, my)
                && V11Test3Patch.mouseClicked(screen, mx, my, b)) return true;
        if (V11Test9BaseX.mouseClicked(screen, mx, my, b)) return true;
        return Test17Fix.blocksHiddenVanillaClick(screen, mx, my, b);
    }

    /**
     * Release events not handled by the bridge are always consumed in custom
     * mode, cancelling any hidden vanilla drop.
     */
    public static boolean mouseReleased(Object screen, double mx, double my, int b) {
        if (V11Test9BaseX.mouseReleased(screen, mx, my, b)) return true;
        if (Test17Fix.isCustomMode()) { Test17Fix.cancelHiddenVanillaDrop(screen); return true; }
        return false;
    }

    public static boolean mouseScrolled(Object screen, double mx, double my, double dx, double dy) { return V11Test9BaseX.mouseScrolled(screen, mx, my, dx, dy); }
    public static boolean keyPressed(Object screen, int key, int scan, int modifiers) { return V11Test9BaseX.keyPressed(screen, key, scan, modifiers); }
    public static boolean charTyped(Object screen, char c, int modifiers) { return V11Test9BaseX.charTyped(screen, c, modifiers); }

    /**
     * Test35Patch tries the compressor import first. The sentinel
     * "__KRD_NOT_COMPRESSOR__" means it did not apply, so the request goes to
     * the regular importer unchanged.
     */
    public static String importFromJei(Object screen, Object layout, boolean button) {
        String compressor = Test35Patch.importCompressorFromJei(screen, layout, button);
        // A null from the compressor import is not the sentinel, so it is returned as is and never
        // reaches the regular importer.
        if (!"__KRD_NOT_COMPRESSOR__".equals(compressor)) return compressor;
        return V11Test9BaseX.importFromJei(screen, layout, button);
    }

}
