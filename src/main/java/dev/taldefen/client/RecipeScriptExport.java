/*
 * Writes the recipe being edited as a KubeJS server script under kubejs/server_scripts, and draws
 * and handles a Reload Scripts button whose confirmation overlay sends /reload. The screen and the
 * sibling classes RecipeEditorLogic, EditorOverlay, FuelExportAndUndoRedo and RecipeDesignerScreen
 * are reached only through reflection, with fields and methods looked up by name up the class
 * chain, so those names form a contract. exportCurrent reads the mode, recipe ID and output
 * amount, picks one of three script builders that share header and footer, then writes the file
 * and reports through showStatus. One static flag holds the overlay state for drawReload,
 * handleReloadClick and handleReloadKey; while it is set, every click and key is consumed and the
 * slot tooltip is not drawn.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Exports the current recipe as a KubeJS server script and adds a Reload Scripts button
 * with a confirmation overlay.
 */
public final class RecipeScriptExport {
    /**
     * These constants are compared with the value of RecipeEditorLogic.currentMode; only 0 to 2
     * are exported here, and 3 is fuel.
     */
    private static final int MODE_CRAFTING = 0;
    private static final int MODE_SHAPELESS = 1;
    private static final int MODE_SMELTING = 2;
    private static final int MODE_FUEL = 3;

    /**
     * Set by a left click on Reload Scripts; cleared by Cancel, confirm, Escape or Enter. Being
     * static, it is shared by every screen instance.
     */
    private static boolean reloadOverlayOpen;

    private RecipeScriptExport() {
    }

    public static boolean exportCurrent(Object screen) {
        try {
            int mode = currentMode();
            // Returns true only when the script was written. Fuel mode returns false so the caller
            // handles the export itself; every other false return has shown why in the status.
            if (mode == MODE_FUEL) return false;
            // Negative modes and modes above smelting end here with a status message.
            if (mode < MODE_CRAFTING || mode > MODE_SMELTING) {
                status("Unsupported recipe type", false, 2400L);
                return false;
            }

            // The raw saved ID only names the file, while the normalized ID is what the script
            // passes to .id().
            String id = recipeId(mode);
            if (id == null || id.isBlank()) {
                status("Enter a Recipe ID first", false, 2400L);
                return false;
            }
            if (!validRecipeId(mode)) {
                status("Recipe ID is invalid", false, 2400L);
                return false;
            }

            String normalizedId = normalizedRecipeId(mode);
            // Example: "Mymod:Iron Gear" becomes "mymod.iron_gear", so the file is
            // Krd.mymod.iron_gear.js.
            String fileName = fileKey(id);
            // The key is blank when the ID holds only separators or symbols, for example "::"
            // turns into ".." and both dots are then stripped.
            if (fileName.isBlank()) {
                status("Recipe ID cannot be used as a filename", false, 2600L);
                return false;
            }

            String outputId = stackId(field(screen, "recipeOutput"));
            if (outputId.isBlank()) {
                status("Choose an output item first", false, 2400L);
                return false;
            }
            // outputAmount is clamped to at least 1, so itemOf never sees zero or a negative
            // count.
            int outputCount = outputAmount(mode);
            // A field of the wrong type throws ClassCastException here, and the catch below turns
            // it into the generic failure status.
            Object[] inputs = (Object[]) field(screen, "recipeInputs");

            String script;
            if (mode == MODE_CRAFTING) {
                script = craftingScript(inputs, outputId, outputCount, normalizedId);
            } else if (mode == MODE_SHAPELESS) {
                script = shapelessScript(inputs, outputId, outputCount, normalizedId);
            } else {
                script = smeltingScript(inputs, outputId, outputCount, normalizedId);
            }
            // Null means the builder already showed its own status, and nothing was written.
            if (script == null) return false;

            // The game directory is taken to be the JVM working directory, and "." is used when
            // the property is missing.
            Path gameDir = Path.of(System.getProperty("user.dir", "."));
            Path scriptFile = gameDir.resolve("kubejs").resolve("server_scripts").resolve("Krd." + fileName + ".js");
            Files.createDirectories(scriptFile.getParent());
            // CREATE with TRUNCATE_EXISTING means exporting the same ID again replaces the
            // previous file instead of appending to it.
            Files.writeString(
                    scriptFile,
                    script,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
            status("Exported Krd." + fileName + ".js", true, 2400L);
            System.out.println("[KubeJS Recipe Designer] Exported " + scriptFile.toAbsolutePath());
            return true;
        } catch (Throwable throwable) {
            status("Export failed - check latest.log", false, 3200L);
            log("Recipe export failed", throwable);
            return false;
        }
    }

    /**
     * Slots are read row-major as row * 3 + column, so at least nine entries are required, and a
     * shorter array is reported rather than indexed.
     */
    private static String craftingScript(Object[] inputs, String outputId, int count, String id) throws Exception {
        if (inputs == null || inputs.length < 9) {
            status("The crafting grid could not be read", false, 2600L);
            return null;
        }

        // LinkedHashMap keeps first-seen order, so letters go out as A, B, C in reading order and
        // the key block prints in that order. Example: iron in the whole top row and stick in the
        // middle column of the next two rows gives "AAA", " B ", " B " with A for iron and B for
        // stick.
        LinkedHashMap<String, Character> keys = new LinkedHashMap<>();
        String[] rows = new String[3];
        for (int row = 0; row < 3; row++) {
            StringBuilder line = new StringBuilder(3);
            for (int column = 0; column < 3; column++) {
                String ingredient = stackId(inputs[row * 3 + column]);
                // An empty slot becomes a space so that each row stays three characters wide and
                // the shape keeps its positions.
                if (ingredient.isBlank()) {
                    line.append(' ');
                    continue;
                }
                Character key = keys.get(ingredient);
                if (key == null) {
                    // Keys are limited to the letters A to Z; a new ingredient beyond 26 would
                    // throw instead of producing a non-letter key.
                    if (keys.size() >= 26) {
                        throw new IllegalStateException("Too many unique ingredients");
                    }
                    // The key is derived from the current map size, so the first new ingredient
                    // gets 'A', the second 'B', and so on.
                    key = (char) ('A' + keys.size());
                    keys.put(ingredient, key);
                }
                line.append(key.charValue());
            }
            rows[row] = line.toString();
        }

        // Reached when all nine slots are blank, since a shaped recipe with no keys would be
        // meaningless.
        if (keys.isEmpty()) {
            status("Choose at least one crafting ingredient", false, 2600L);
            return null;
        }

        StringBuilder builder = header();
        builder.append("  event.shaped(\n")
                .append("    ").append(itemOf(outputId, count)).append(",\n")
                .append("    [\n");
        for (int row = 0; row < 3; row++) {
            builder.append("      '").append(escape(rows[row])).append('\'');
            if (row < 2) builder.append(',');
            builder.append('\n');
        }
        builder.append("    ],\n")
                .append("    {\n");
        // Counting entries lets the loop leave out the comma after the last key.
        int index = 0;
        for (Map.Entry<String, Character> entry : keys.entrySet()) {
            builder.append("      ").append(entry.getValue()).append(": '")
                    .append(escape(entry.getKey())).append('\'');
            index++;
            if (index < keys.size()) builder.append(',');
            builder.append('\n');
        }
        builder.append("    }\n")
                .append("  ).id('").append(escape(id)).append("')\n");
        return footer(builder);
    }

    /**
     * Up to the first nine slots are read; blanks are skipped but duplicates are kept, so two
     * sticks become two list entries. A null array counts as having no ingredients.
     */
    private static String shapelessScript(Object[] inputs, String outputId, int count, String id) throws Exception {
        List<String> ingredients = new ArrayList<>();
        if (inputs != null) {
            for (int slot = 0; slot < Math.min(9, inputs.length); slot++) {
                String ingredient = stackId(inputs[slot]);
                if (!ingredient.isBlank()) ingredients.add(ingredient);
            }
        }
        if (ingredients.isEmpty()) {
            status("Choose at least one shapeless ingredient", false, 2600L);
            return null;
        }

        StringBuilder builder = header();
        builder.append("  event.shapeless(\n")
                .append("    ").append(itemOf(outputId, count)).append(",\n")
                .append("    [\n");
        for (int index = 0; index < ingredients.size(); index++) {
            builder.append("      '").append(escape(ingredients.get(index))).append('\'');
            // The comma goes after every entry except the last one.
            if (index + 1 < ingredients.size()) builder.append(',');
            builder.append('\n');
        }
        builder.append("    ]\n")
                .append("  ).id('").append(escape(id)).append("')\n");
        return footer(builder);
    }

    /**
     * Only slot 0 is read, and any further slots are ignored for smelting.
     */
    private static String smeltingScript(Object[] inputs, String outputId, int count, String id) throws Exception {
        String input = inputs == null || inputs.length == 0 ? "" : stackId(inputs[0]);
        if (input.isBlank()) {
            status("Choose a smelting input first", false, 2600L);
            return null;
        }

        StringBuilder builder = header();
        // Produces a single line such as event.smelting('a:b', 'a:c').id('x'), with the output
        // first and the input second.
        builder.append("  event.smelting(")
                .append(itemOf(outputId, count))
                .append(", '").append(escape(input)).append("')")
                .append(".id('").append(escape(id)).append("')\n");
        return footer(builder);
    }

    /**
     * Opens the recipes callback; every builder ends through footer, which closes it, so the two
     * must be used as a pair.
     */
    private static StringBuilder header() {
        return new StringBuilder()
                .append("// Generated by KubeJS Recipe Designer Test 28\n")
                .append("ServerEvents.recipes(event => {\n");
    }

    private static String footer(StringBuilder builder) {
        return builder.append("})\n").toString();
    }

    /**
     * A count of 1 stays a plain quoted ID, while larger counts use Item.of; for example a count
     * of 4 becomes Item.of('x', 4).
     */
    private static String itemOf(String itemId, int count) {
        if (count <= 1) {
            return "'" + escape(itemId) + "'";
        }
        return "Item.of('" + escape(itemId) + "', " + count + ")";
    }

    /**
     * The tooltip is drawn first and only while the overlay is closed; then the button, and last
     * the overlay, which must end up on top.
     */
    public static void drawReload(Object screen, Object graphics) {
        try {
            if (!reloadOverlayOpen) {
                drawRecipeSlotTooltip(screen, graphics);
            }

            int[] reload = reloadBox(screen);
            int mouseX = intField(screen, "lastMouseX");
            int mouseY = intField(screen, "lastMouseY");
            // The button is always drawn as enabled, so only the hover colour changes.
            drawButton(screen, graphics, reload, "Reload Scripts", true, contains(mouseX, mouseY, reload));
            if (reloadOverlayOpen) {
                drawReloadOverlay(screen, graphics, mouseX, mouseY);
            }
        } catch (Throwable throwable) {
            log("Could not draw Reload Scripts", throwable);
        }
    }

    /**
     * Returns true when the click is consumed. While the overlay is open, any click anywhere is
     * swallowed so the editor beneath does not react to it.
     */
    public static boolean handleReloadClick(Object screen, double rawX, double rawY, int button) {
        try {
            int mouseX = (int) rawX;
            int mouseY = (int) rawY;
            if (reloadOverlayOpen) {
                // Cancel is tested before confirm; the two boxes sit side by side with a gap and
                // never overlap.
                if (button == 0 && contains(mouseX, mouseY, cancelBox(screen))) {
                    reloadOverlayOpen = false;
                    return true;
                }
                if (button == 0 && contains(mouseX, mouseY, confirmBox(screen))) {
                    // The flag is cleared before the reload runs, so the overlay is not left open
                    // if the reload fails or closes the screen.
                    reloadOverlayOpen = false;
                    runReloadAndClose();
                }
                return true;
            }

            if (button == 0 && contains(mouseX, mouseY, reloadBox(screen))) {
                reloadOverlayOpen = true;
                return true;
            }
        } catch (Throwable throwable) {
            log("Reload click failed", throwable);
            // After an error the click counts as consumed only when the overlay is open, which
            // keeps the underlying editor blocked.
            return reloadOverlayOpen;
        }
        return false;
    }

    /**
     * Does nothing and returns false while the overlay is closed.
     */
    public static boolean handleReloadKey(Object screen, int key, int scanCode, int modifiers) {
        if (!reloadOverlayOpen) return false;
        if (key == 256) { // Escape
            reloadOverlayOpen = false;
            return true;
        }
        if (key == 257 || key == 335) { // Enter / numpad Enter
            reloadOverlayOpen = false;
            runReloadAndClose();
            return true;
        }
        // Every other key is swallowed while the overlay is open, so typing cannot reach the
        // editor fields.
        return true;
    }

    private static void drawRecipeSlotTooltip(Object screen, Object graphics) throws Exception {
        // No tooltip is shown while a stack is being dragged.
        if (!isEmptyStack(fieldOptional(screen, "draggingStack"))) return;

        int mouseX = intField(screen, "lastMouseX");
        int mouseY = intField(screen, "lastMouseY");
        int mode = currentMode();
        Object hovered = null;

        int ix = intField(screen, "recipeInputX");
        int iy = intField(screen, "recipeInputY");
        int slot = intField(screen, "recipeSlotSize");
        int gap = intField(screen, "recipeSlotGap");
        Object[] inputs = (Object[]) field(screen, "recipeInputs");
        if (mode == MODE_CRAFTING || mode == MODE_SHAPELESS) {
            for (int index = 0; index < Math.min(9, inputs.length); index++) {
                // Example: with recipeInputX 10, a slot size of 18 and a gap of 2, index 4 lies at
                // column 1 and row 1, so x is 10 + 20 = 30 and y is iy + 20.
                int x = ix + (index % 3) * (slot + gap);
                int y = iy + (index / 3) * (slot + gap);
                if (contains(mouseX, mouseY, new int[]{x, y, slot, slot})) {
                    hovered = inputs[index];
                    break;
                }
            }
        } else if ((mode == MODE_SMELTING || mode == MODE_FUEL)
                && inputs.length > 0
                && contains(mouseX, mouseY, new int[]{ix, iy, slot, slot})) {
            hovered = inputs[0];
        }

        // The output slot is tested after the inputs, so it wins if the boxes overlap; fuel mode
        // has no output slot to test.
        if (mode != MODE_FUEL) {
            int ox = intField(screen, "recipeOutputX");
            int oy = intField(screen, "recipeOutputY");
            int os = intField(screen, "recipeOutputSize");
            if (contains(mouseX, mouseY, new int[]{ox, oy, os, os})) {
                hovered = field(screen, "recipeOutput");
            }
        }

        if (isEmptyStack(hovered)) return;
        // renderTooltip is found by name and four parameters on the screen class or its
        // superclasses.
        Method tooltip = findNamedMethod(screen.getClass(), "renderTooltip", 4);
        tooltip.setAccessible(true);
        tooltip.invoke(screen, graphics, hovered, mouseX, mouseY);
    }

    /**
     * The stack's own isEmpty is preferred; if that call fails or does not return a Boolean, the
     * stack counts as empty when its ID is blank.
     */
    private static boolean isEmptyStack(Object stack) {
        if (stack == null) return true;
        try {
            Method empty = findNamedMethod(stack.getClass(), "isEmpty", 0);
            empty.setAccessible(true);
            Object result = empty.invoke(stack);
            if (result instanceof Boolean bool) return bool;
        } catch (Throwable ignored) {
            // Fall back to item id below.
        }
        return stackIdQuiet(stack).isBlank();
    }

    /**
     * The pose is pushed and shifted 1000 along z so the overlay draws above items, and the
     * finally block pops it only when a pose was obtained.
     */
    private static void drawReloadOverlay(Object screen, Object graphics, int mouseX, int mouseY) throws Exception {
        Object pose = null;
        boolean pushed = false;
        try {
            pose = invokeOptional(graphics, "pose");
            if (pose != null) {
                invokeNoArgs(pose, "pushPose");
                pushed = true;
                invokeTranslate(pose, 0.0D, 0.0D, 1000.0D);
            }

            int outerX = intField(screen, "outerX");
            int outerY = intField(screen, "outerY");
            int width = intField(screen, "outerW");
            int height = intField(screen, "outerH");
            // An opaque fill over the whole outer area hides the editor beneath the panel.
            fill(screen, graphics, outerX, outerY, outerX + width, outerY + height, 0xFF101218);

            int[] panel = overlayPanel(screen);
            fill(screen, graphics, panel[0], panel[1], panel[0] + panel[2], panel[1] + panel[3], 0xFF171B23);
            outline(screen, graphics, panel[0], panel[1], panel[2], panel[3], 0xFF667080);
            centeredText(screen, graphics, "Reload scripts?", panel[0] + panel[2] / 2, panel[1] + 14, 0xFFFFFFFF);
            centeredText(screen, graphics, "Are you sure you want to run /reload?", panel[0] + panel[2] / 2, panel[1] + 40, 0xFFFFFFFF);
            centeredText(screen, graphics, "The Recipe Designer will close.", panel[0] + panel[2] / 2, panel[1] + 54, 0xFFAAAAAA);

            int[] cancel = cancelBox(screen);
            int[] yes = confirmBox(screen);
            drawButton(screen, graphics, cancel, "Cancel", true, contains(mouseX, mouseY, cancel));
            drawButton(screen, graphics, yes, "Yes, Reload", true, contains(mouseX, mouseY, yes));
        } finally {
            if (pushed && pose != null) invokeNoArgs(pose, "popPose");
        }
    }

    /**
     * The connection comes from getConnection, with the player's connection field as a fallback.
     * The command is sent without its leading slash, and the screen is closed only after sending
     * succeeds; if anything fails, the screen stays open and a status is shown.
     */
    private static void runReloadAndClose() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);

            Object connection = invokeOptional(minecraft, "getConnection");
            if (connection == null) {
                Object player = fieldOptional(minecraft, "player");
                if (player != null) connection = fieldOptional(player, "connection");
            }
            if (connection == null) {
                throw new IllegalStateException("No client connection is available");
            }

            Method sendCommand = findNamedMethod(connection.getClass(), "sendCommand", 1);
            sendCommand.setAccessible(true);
            sendCommand.invoke(connection, "reload");

            Method setScreen = findNamedMethod(minecraftClass, "setScreen", 1);
            setScreen.setAccessible(true);
            setScreen.invoke(minecraft, (Object) null);
        } catch (Throwable throwable) {
            status("Could not run /reload", false, 3000L);
            log("Reload command failed", throwable);
        }
    }

    /**
     * The button fills the space between the clear and undo buttons with a 4-pixel margin on each
     * side. Example: clear at x 20 with width 60 gives x 84, and undo at 150 gives right 146, so
     * the width is 62; that is under 76, so a 100-wide button centred in the outer area is used
     * instead.
     */
    private static int[] reloadBox(Object screen) throws Exception {
        int[] clear = invokeIntArray("dev.taldefen.client.EditorOverlay", "clearBox", screen);
        int[] undo = invokeIntArray("dev.taldefen.client.FuelExportAndUndoRedo", "undoBox", screen);
        int x = clear[0] + clear[2] + 4;
        int right = undo[0] - 4;
        int width = right - x;
        if (width < 76) {
            width = 100;
            x = intField(screen, "outerX") + (intField(screen, "outerW") - width) / 2;
        }
        return new int[]{x, clear[1], width, clear[3]};
    }

    private static int[] overlayPanel(Object screen) throws Exception {
        int outerX = intField(screen, "outerX");
        int outerY = intField(screen, "outerY");
        int outerW = intField(screen, "outerW");
        int outerH = intField(screen, "outerH");
        // The panel is at most 300 by 125 and shrinks to keep at least 20 pixels at each side and
        // 15 at top and bottom; for example outerW 280 gives width 240 placed at outerX + 20.
        int width = Math.min(300, outerW - 40);
        int height = Math.min(125, outerH - 30);
        return new int[]{outerX + (outerW - width) / 2, outerY + (outerH - height) / 2, width, height};
    }

    /**
     * The two 92-wide buttons with a 10-pixel gap span 194 pixels, centred in the panel and 10
     * pixels above its bottom; for a 300-wide panel they start 53 pixels in.
     */
    private static int[] cancelBox(Object screen) throws Exception {
        int[] panel = overlayPanel(screen);
        int width = 92;
        int height = 20;
        int total = width * 2 + 10;
        int x = panel[0] + (panel[2] - total) / 2;
        int y = panel[1] + panel[3] - height - 10;
        return new int[]{x, y, width, height};
    }

    /**
     * Confirm copies cancel's size and row and sits 10 pixels to its right.
     */
    private static int[] confirmBox(Object screen) throws Exception {
        int[] cancel = cancelBox(screen);
        return new int[]{cancel[0] + cancel[2] + 10, cancel[1], cancel[2], cancel[3]};
    }

    private static void drawButton(Object screen, Object graphics, int[] box, String label, boolean enabled, boolean hovered) throws Exception {
        // Disabled buttons take the grey fill, and enabled ones switch between two blues on hover.
        int fill = !enabled ? 0xFF333842 : hovered ? 0xFF365F91 : 0xFF284B78;
        fill(screen, graphics, box[0], box[1], box[0] + box[2], box[1] + box[3], fill);
        outline(screen, graphics, box[0], box[1], box[2], box[3], enabled ? 0xFF7893B8 : 0xFF555B64);
        // The label is centred vertically assuming text 8 pixels tall: (20 - 8) / 2 puts it 6
        // pixels down in a 20-pixel button.
        centeredText(screen, graphics, label, box[0] + box[2] / 2, box[1] + (box[3] - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF888888);
    }

    private static void fill(Object screen, Object graphics, int x1, int y1, int x2, int y2, int color) throws Exception {
        Method fill = findNamedMethod(screen.getClass(), "fill", 6);
        fill.setAccessible(true);
        // It is invoked with a null receiver, so the screen's six-parameter fill must be static;
        // outline below is called the same way.
        fill.invoke(null, graphics, x1, y1, x2, y2, color);
    }

    private static void outline(Object screen, Object graphics, int x, int y, int width, int height, int color) throws Exception {
        Method outline = findNamedMethod(screen.getClass(), "outline", 6);
        outline.setAccessible(true);
        outline.invoke(null, graphics, x, y, width, height, color);
    }

    private static void centeredText(Object screen, Object graphics, String text, int centerX, int y, int color) throws Exception {
        Method textWidth = findNamedMethod(screen.getClass(), "textWidth", 1);
        textWidth.setAccessible(true);
        // Text is centred by subtracting half its measured width, using integer division, from the
        // centre x; textWidth and text are called on the screen instance.
        int width = ((Number) textWidth.invoke(screen, text)).intValue();
        Method drawText = findNamedMethod(screen.getClass(), "text", 5);
        drawText.setAccessible(true);
        drawText.invoke(screen, graphics, text, centerX - width / 2, y, color);
    }

    /**
     * The mode is read from RecipeEditorLogic's static field on every call, so it always reflects
     * the current selection.
     */
    private static int currentMode() throws Exception {
        Class<?> logicClass = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        return ((Number) staticField(logicClass, "currentMode")).intValue();
    }

    private static String recipeId(int mode) throws Exception {
        Class<?> logicClass = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        Method method = logicClass.getMethod("savedRecipeId", int.class);
        Object value = method.invoke(null, mode);
        return value == null ? "" : String.valueOf(value);
    }

    private static String normalizedRecipeId(int mode) throws Exception {
        Class<?> logicClass = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        Method method = logicClass.getMethod("normalizedRecipeId", int.class);
        Object value = method.invoke(null, mode);
        return value == null ? "" : String.valueOf(value);
    }

    private static boolean validRecipeId(int mode) throws Exception {
        Class<?> logicClass = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        Method method = logicClass.getMethod("validRecipeId", int.class);
        // A null result fails on unboxing, and exportCurrent's catch reports that as an export
        // failure.
        return ((Boolean) method.invoke(null, mode)).booleanValue();
    }

    private static int outputAmount(int mode) throws Exception {
        Class<?> overlayClass = Class.forName("dev.taldefen.client.EditorOverlay");
        Method method = overlayClass.getMethod("outputAmount", int.class);
        Object value = method.invoke(null, mode);
        // Any amount below 1 is raised to 1.
        return Math.max(1, ((Number) value).intValue());
    }

    /**
     * The ID is lowercased and its colons are turned into dots, then each run of characters
     * outside a-z, 0-9, dot, underscore and hyphen becomes a single underscore, and separators at
     * either end are stripped.
     */
    static String fileKey(String id) {
        if (id == null) return "";
        String cleaned = id.trim().toLowerCase(Locale.ROOT).replace(':', '.');
        // Example: "iron gear!" becomes "iron_gear_", and the next step strips the trailing
        // underscore to give "iron_gear".
        cleaned = cleaned.replaceAll("[^a-z0-9._-]+", "_");
        cleaned = cleaned.replaceAll("^[._-]+|[._-]+$", "");
        return cleaned;
    }

    /**
     * Delegates to the static one-argument stackId on RecipeDesignerScreen; a null stack or null
     * result gives an empty string, which callers treat as an empty slot.
     */
    private static String stackId(Object stack) throws Exception {
        if (stack == null) return "";
        Class<?> screenClass = Class.forName("dev.taldefen.client.RecipeDesignerScreen");
        Method method = findNamedMethod(screenClass, "stackId", 1);
        method.setAccessible(true);
        Object result = method.invoke(null, stack);
        return result == null ? "" : String.valueOf(result);
    }

    /**
     * Used where a failure must not propagate; any error reads as an empty ID.
     */
    private static String stackIdQuiet(Object stack) {
        try {
            return stackId(stack);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Failures are only logged, so showing a status can never break the export or reload path that
     * called it.
     */
    private static void status(String text, boolean success, long durationMs) {
        try {
            Class<?> fuelExportClass = Class.forName("dev.taldefen.client.FuelExportAndUndoRedo");
            Method method = findNamedMethod(fuelExportClass, "showStatus", 3);
            method.setAccessible(true);
            method.invoke(null, text, success, durationMs);
        } catch (Throwable throwable) {
            log("Could not show status", throwable);
        }
    }

    /**
     * Calls a static one-argument method that takes the screen and returns a box as x, y, width
     * and height.
     */
    private static int[] invokeIntArray(String className, String methodName, Object screen) throws Exception {
        Class<?> type = Class.forName(className);
        Method method = findNamedMethod(type, methodName, 1);
        method.setAccessible(true);
        return (int[]) method.invoke(null, screen);
    }

    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = findField(type, name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Missing fields and access errors both give null, which callers read as not available.
     */
    private static Object fieldOptional(Object target, String name) {
        try {
            return field(target, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int intField(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    /**
     * Returns null for a null target or on any failure, which lets callers try a fallback.
     */
    private static Object invokeOptional(Object target, String name) {
        if (target == null) return null;
        try {
            Method method = findNamedMethod(target.getClass(), name, 0);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void invokeNoArgs(Object target, String name) {
        try {
            Method method = findNamedMethod(target.getClass(), name, 0);
            method.setAccessible(true);
            method.invoke(target);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each argument is converted to match the declared parameter type, so both float and double
     * translate signatures are handled; failures are silently ignored.
     */
    private static void invokeTranslate(Object pose, double x, double y, double z) {
        try {
            Method method = findNamedMethod(pose.getClass(), "translate", 3);
            method.setAccessible(true);
            Class<?>[] parameters = method.getParameterTypes();
            method.invoke(pose,
                    convertNumber(x, parameters[0]),
                    convertNumber(y, parameters[1]),
                    convertNumber(z, parameters[2]));
        } catch (Throwable ignored) {
        }
    }

    private static Object convertNumber(double value, Class<?> type) {
        if (type == float.class || type == Float.class) return (float) value;
        return value;
    }

    /**
     * The match is by name and parameter count only, taking the first hit in getDeclaredMethods
     * order and then walking superclasses; interfaces are not searched, and overloads with the
     * same count cannot be told apart.
     */
    private static Method findNamedMethod(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameterCount);
    }

    /**
     * Searches declared fields of each superclass in turn, so private fields inherited from a
     * parent class are found.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Left and top edges are inclusive, right and bottom exclusive: box {10, 10, 20, 20} holds x
     * from 10 to 29. A null or short array never matches.
     */
    private static boolean contains(int mouseX, int mouseY, int[] box) {
        return box != null
                && box.length >= 4
                && mouseX >= box[0]
                && mouseY >= box[1]
                && mouseX < box[0] + box[2]
                && mouseY < box[1] + box[3];
    }

    /**
     * Backslashes are doubled before quotes are escaped so the added backslashes are not doubled
     * again, which keeps values intact inside single-quoted JavaScript strings; for example it's
     * becomes it\'s.
     */
    private static String escape(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Writes to standard error with the designer prefix, followed by the stack trace when one is
     * given.
     */
    private static void log(String message, Throwable throwable) {
        System.err.println("[KubeJS Recipe Designer] " + message);
        if (throwable != null) throwable.printStackTrace();
    }
}
