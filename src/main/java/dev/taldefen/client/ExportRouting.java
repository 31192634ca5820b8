/*
 * Routes the editor's export and reload buttons through the base export in RecipeScriptExport. It
 * adds a check for an existing server script, a modal dialog to cancel, replace or export under
 * the next free id, and a confirmation dialog before the reload command is sent. drawReload,
 * handleReloadClick and handleReloadKey are the entry points for drawing, clicks and keys, and the
 * click and key handlers give the JeiRecipeImport overlay first claim, then the duplicate dialog,
 * then the reload dialog. Static fields carry the open dialogs and the pending export from the
 * click that opens the duplicate dialog to the click that answers it. Editor state, screen fields,
 * drawing and the game client are all reached by reflection, and drawing and hit tests share the
 * same box methods.
 */
package dev.taldefen.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Client-side routing layer for recipe export.
 * Handles export interception, overlay dialogs, and reload commands.
 * 
 * Export behavior:
 * - Crafting (0), Shapeless (1) and Smelting (2) modes: export, then patch the written script
 * - Fuel mode (3): No export available
 * 
 * Duplicate detection:
 * - Detects existing script files with the same recipe ID
 * - Offers: Cancel, Replace, Create as {id}_{next_number}
 * 
 * Reload workflow:
 * - Shows "Reload Scripts" button (blue)
 * - Opens confirmation dialog before executing /reload command
 */
public final class ExportRouting {
    /**
     * Compared against the editor's currentMode, which is read by reflection on each use; in this
     * mode the export box is never hit-tested.
     */
    private static final int MODE_FUEL = 3;
    /**
     * True while the reload confirmation is shown; cancel, confirm and key 256 all clear it before
     * anything else runs.
     */
    private static boolean reloadOverlayOpen;
    /**
     * Set only by openDuplicateOverlay and cleared only by closeDuplicateOverlay, so it stays in
     * step with the pending fields below.
     */
    private static boolean duplicateOverlayOpen;
    /**
     * Screen the duplicate dialog was opened from; the answering click exports to it, or to the
     * clicking screen when it is null.
     */
    private static Object pendingScreen;
    /**
     * Editor mode captured when the dialog opened; reset to 0 on close.
     */
    private static int pendingMode;
    /**
     * Id whose script file already exists; Replace rebuilds the same path from it.
     */
    private static String pendingRecipeId;
    /**
     * Free id computed once when the dialog opens, shown on the Create button and used by Create.
     */
    private static String pendingNextRecipeId;

    private ExportRouting() {}

    /**
     * Returns false only in fuel mode, leaving the click unhandled; every other path, failure
     * included, reports true. Modes outside 0..2 and blank or invalid ids go straight to the base
     * export with no duplicate check or patching. Otherwise an existing script file opens the
     * duplicate dialog instead of exporting.
     */
    public static boolean exportCurrent(Object screen) {
        try {
            int currentMode = currentMode();
            // Fuel mode has no export
            if (currentMode == MODE_FUEL) {
                return false;
            }
            // Crafting (0), Shapeless (1) and Smelting (2) use enhanced exports
            if (currentMode < 0 || currentMode > 2) {
                RecipeScriptExport.exportCurrent(screen);
                return true;
            }
            String recipeId = recipeId(currentMode);
            if (recipeId == null || recipeId.isBlank() || !validRecipeId(currentMode)) {
                RecipeScriptExport.exportCurrent(screen);
                return true;
            }
            // For example, "mypack:tools/hammer" maps to
            // kubejs/server_scripts/Krd.mypack.tools_hammer.js.
            Path target = serverScriptPath(fileKey(recipeId));
            // The export is deferred here; the answering click in handleReloadClick runs it.
            if (Files.exists(target)) {
                openDuplicateOverlay(screen, currentMode, recipeId);
            } else {
                performExport(screen, currentMode, target);
            }
            return true;
        } catch (Throwable throwable) {
            status("Export failed - check latest.log", false, 3200L);
            log("Export routing failed", throwable);
            return true;
        }
    }

    /**
     * Input goes to the first open layer in this order: import overlay, duplicate dialog, reload
     * dialog, then the export and reload buttons. While a dialog is open every click is swallowed,
     * even outside its buttons or with another button; only button 0 acts. Coordinates are
     * truncated to ints to match the integer boxes.
     */
    public static boolean handleReloadClick(Object screen, double mouseX, double mouseY, int button) {
        int x = (int) mouseX;
        int y = (int) mouseY;
        try {
            if (JeiRecipeImport.isImportOverlayOpen()) {
                return JeiRecipeImport.handleOverlayClick(screen, x, y, button);
            }
            if (duplicateOverlayOpen) {
                if (button == 0 && contains(x, y, duplicateCancelBox(screen))) {
                    closeDuplicateOverlay();
                    return true;
                }
                if (button == 0 && contains(x, y, duplicateReplaceBox(screen))) {
                    // The pending values are copied into locals because closeDuplicateOverlay
                    // clears them before the export runs.
                    Object target = pendingScreen != null ? pendingScreen : screen;
                    int mode = pendingMode;
                    String recipeId = pendingRecipeId;
                    closeDuplicateOverlay();
                    performExport(target, mode, serverScriptPath(fileKey(recipeId)));
                    return true;
                }
                if (button == 0 && contains(x, y, duplicateCreateBox(screen))) {
                    Object target = pendingScreen != null ? pendingScreen : screen;
                    int mode = pendingMode;
                    String nextId = pendingNextRecipeId;
                    closeDuplicateOverlay();
                    // The editor's id is switched to the free id, with cursor and anchor moved to
                    // its end, before exporting to that id's file; Cancel leaves the id unchanged.
                    setCurrentRecipeId(nextId);
                    performExport(target, mode, serverScriptPath(fileKey(nextId)));
                    return true;
                }
                // Clicks elsewhere keep the dialog open.
                return true;
            }
            if (reloadOverlayOpen) {
                if (button == 0 && contains(x, y, reloadCancelBox(screen))) {
                    reloadOverlayOpen = false;
                    return true;
                }
                if (button == 0 && contains(x, y, reloadConfirmBox(screen))) {
                    reloadOverlayOpen = false;
                    // The flag is cleared first, so the dialog is gone even if the reload fails.
                    runReloadAndClose();
                    return true;
                }
                return true;
            }
            // The fuel-mode check means a click on the export box is not taken as export in that
            // mode.
            if (button == 0 && currentMode() != MODE_FUEL && contains(x, y, exportBox(screen))) {
                exportCurrent(screen);
                return true;
            }
            if (button == 0 && contains(x, y, reloadBox(screen))) {
                reloadOverlayOpen = true;
                return true;
            }
        } catch (Throwable throwable) {
            log("Reload/export click failed", throwable);
            // After a failure the click is still reported handled while any overlay is open, so an
            // open dialog keeps swallowing input.
            return reloadOverlayOpen || duplicateOverlayOpen || JeiRecipeImport.isImportOverlayOpen();
        }
        return false;
    }

    /**
     * Uses the same layer order as clicks. The duplicate dialog consumes every key and closes only
     * on key code 256; the reload dialog closes on 256 and runs the reload on 257 or 335. With no
     * overlay open, or after a failure, it returns false and leaves the key unhandled.
     */
    public static boolean handleReloadKey(Object screen, int keyCode, int scanCode, int modifiers) {
        try {
            if (JeiRecipeImport.isImportOverlayOpen()) {
                return JeiRecipeImport.handleOverlayKey(screen, keyCode);
            }
            if (duplicateOverlayOpen) {
                if (keyCode == 256) {
                    closeDuplicateOverlay();
                }
                return true;
            }
            if (!reloadOverlayOpen) {
                return false;
            }
            if (keyCode == 256) {
                reloadOverlayOpen = false;
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                reloadOverlayOpen = false;
                runReloadAndClose();
            }
            return true;
        } catch (Throwable throwable) {
            log("Overlay key failed", throwable);
            return false;
        }
    }

    /**
     * The screen is handed to JeiRecipeImport.rememberScreen before the try, so that call happens
     * even when drawing fails. The base reload drawing comes first, then the blue button, then at
     * most one overlay: the duplicate dialog wins over the reload dialog, and the import overlay
     * is drawn only when neither is open. Hover uses the screen's lastMouseX and lastMouseY
     * fields.
     */
    public static void drawReload(Object screen, Object graphics) {
        JeiRecipeImport.rememberScreen(screen);
        try {
            RecipeScriptExport.drawReload(screen, graphics);
            int mouseX = intField(screen, "lastMouseX");
            int mouseY = intField(screen, "lastMouseY");
            int[] box = reloadBox(screen);
            drawBlueButton(screen, graphics, box, "Reload Scripts", contains(mouseX, mouseY, box));
            if (duplicateOverlayOpen) {
                drawDuplicateOverlay(screen, graphics);
                return;
            }
            if (reloadOverlayOpen) {
                drawReloadOverlay(screen, graphics);
                return;
            }
            JeiRecipeImport.drawImportOverlay(screen, graphics);
        } catch (Throwable throwable) {
            log("Overlay draw failed", throwable);
        }
    }

    /**
     * The next free id is computed before the flag is set, so if that lookup throws the dialog
     * stays closed.
     */
    private static void openDuplicateOverlay(Object screen, int mode, String recipeId) throws Exception {
        pendingScreen = screen;
        pendingMode = mode;
        pendingRecipeId = recipeId;
        pendingNextRecipeId = nextAvailableRecipeId(recipeId);
        duplicateOverlayOpen = true;
    }

    /**
     * Clears the flag and all pending state, so a later dialog never reuses a stale id or screen.
     */
    private static void closeDuplicateOverlay() {
        duplicateOverlayOpen = false;
        pendingScreen = null;
        pendingMode = 0;
        pendingRecipeId = null;
        pendingNextRecipeId = null;
    }

    /**
     * After a base export that reports success, JeiRecipeImport.patchExportedScript runs on the
     * target file, but only if that file exists afterwards. The mode-specific success status is
     * shown whether or not the patch ran. Any exception shows a failure status for 3200 ms.
     */
    private static void performExport(Object screen, int mode, Path target) {
        try {
            // A false return means the base export wrote nothing and its status already says why.
            if (!RecipeScriptExport.exportCurrent(screen)) {
                return;
            }
            if (Files.exists(target)) {
                JeiRecipeImport.patchExportedScript(screen, mode, target);
            }
            String message;
            switch (mode) {
                case 0 -> message = "Crafting recipe exported successfully";
                case 1 -> message = "Shapeless recipe exported successfully";
                case 2 -> message = "Smelting recipe exported successfully";
                default -> message = "Recipe exported successfully";
            }
            status(message, true, 2800L);
        } catch (Throwable throwable) {
            status("Failed to export recipe", false, 3200L);
            log("Recipe export failed", throwable);
        }
    }

    /**
     * Keeps the namespace with its colon, strips one trailing _digits suffix, then tries suffixes
     * from 2 upward. For example, mypack:hammer_3 gives the base hammer and returns
     * mypack:hammer_2 if that file is free; if it is taken, mypack:hammer_3 is tried next, and so
     * on. A null id starts from recipe.
     */
    private static String nextAvailableRecipeId(String recipeId) throws Exception {
        String namespace = "";
        String path = recipeId == null ? "recipe" : recipeId;
        int colon = path.indexOf(':');
        if (colon >= 0) {
            namespace = path.substring(0, colon + 1);
            path = path.substring(colon + 1);
        }
        // Only the last _digits group is removed, so a_2_3 becomes a_2.
        String base = path.replaceFirst("_\\d+$", "");
        int index = 2;
        while (true) {
            String candidate = namespace + base + "_" + index++;
            // Existence is checked on the file key the export writes. The loop has no upper bound
            // and ends only when it finds a free file name.
            if (!Files.exists(serverScriptPath(fileKey(candidate)))) {
                return candidate;
            }
        }
    }

    /**
     * Built from the same box methods the click handler tests, so drawn buttons and hit areas
     * match. Drawing stays between overlayBegin and overlayEnd so that a pushed pose is popped.
     */
    private static void drawDuplicateOverlay(Object screen, Object graphics) throws Exception {
        overlayBegin(screen, graphics);
        int[] panel = duplicatePanel(screen);
        fill(graphics, panel[0], panel[1], panel[0] + panel[2], panel[1] + panel[3], 0xFF24272D);
        outline(graphics, panel[0], panel[1], panel[2], panel[3], 0xFF777D86);
        centeredText(screen, graphics, "Recipe ID already exists", panel[0], panel[0] + panel[2], panel[1] + 22, 0xFFFFFFFF);
        int mouseX = intField(screen, "lastMouseX");
        int mouseY = intField(screen, "lastMouseY");
        int[] cancel = duplicateCancelBox(screen);
        int[] replace = duplicateReplaceBox(screen);
        int[] create = duplicateCreateBox(screen);
        drawGrayButton(screen, graphics, cancel, "Cancel", contains(mouseX, mouseY, cancel));
        drawGrayButton(screen, graphics, replace, "Replace", contains(mouseX, mouseY, replace));
        // The Create label shows the next id without its namespace.
        drawBlueButton(screen, graphics, create, "Create as " + displayNextId(), contains(mouseX, mouseY, create));
        overlayEnd(graphics);
    }

    /**
     * Uses the same frame as the duplicate dialog, with two text lines and two buttons from the
     * reload box methods.
     */
    private static void drawReloadOverlay(Object screen, Object graphics) throws Exception {
        overlayBegin(screen, graphics);
        int[] panel = reloadPanel(screen);
        fill(graphics, panel[0], panel[1], panel[0] + panel[2], panel[1] + panel[3], 0xFF24272D);
        outline(graphics, panel[0], panel[1], panel[2], panel[3], 0xFF777D86);
        centeredText(screen, graphics, "Reload scripts?", panel[0], panel[0] + panel[2], panel[1] + 18, 0xFFFFFFFF);
        centeredText(screen, graphics, "Are you sure you want to run /reload?", panel[0], panel[0] + panel[2], panel[1] + 40, 0xFFBFC5CE);
        int mouseX = intField(screen, "lastMouseX");
        int mouseY = intField(screen, "lastMouseY");
        int[] cancel = reloadCancelBox(screen);
        int[] confirm = reloadConfirmBox(screen);
        drawGrayButton(screen, graphics, cancel, "Cancel", contains(mouseX, mouseY, cancel));
        drawBlueButton(screen, graphics, confirm, "Yes, Reload", contains(mouseX, mouseY, confirm));
        overlayEnd(graphics);
    }

    /**
     * When graphics exposes a pose, it is pushed and moved 1000 along z so the dialog is placed in
     * front of earlier drawing; overlayEnd pops it. The dimming fill covers the whole screen from
     * its width and height fields with a translucent color.
     */
    private static void overlayBegin(Object screen, Object graphics) throws Exception {
        Object pose = invokeOptional(graphics, "pose");
        if (pose != null) {
            invokeNoArgs(pose, "pushPose");
            invokeTranslate(pose, 0.0D, 0.0D, 1000.0D);
        }
        fill(graphics, 0, 0, intField(screen, "width"), intField(screen, "height"), 0x99000000);
    }

    /**
     * Pops only when a pose is found, matching the push in overlayBegin.
     */
    private static void overlayEnd(Object graphics) {
        Object pose = invokeOptional(graphics, "pose");
        if (pose != null) {
            invokeNoArgs(pose, "popPose");
        }
    }

    /**
     * Read from RecipeEditorLogic's static field on every call, so a mode change in the editor
     * takes effect on the next click.
     */
    private static int currentMode() throws Exception {
        Class<?> logic = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        return findField(logic, "currentMode").getInt(null);
    }

    /**
     * Calls the editor's savedRecipeId for the mode; a null result becomes an empty string, which
     * exportCurrent treats like a blank id.
     */
    private static String recipeId(int mode) throws Exception {
        Class<?> logic = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        Method method = logic.getDeclaredMethod("savedRecipeId", int.class);
        method.setAccessible(true);
        Object value = method.invoke(null, mode);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Anything but Boolean.TRUE, null included, counts as invalid.
     */
    private static boolean validRecipeId(int mode) throws Exception {
        Class<?> logic = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        Method method = logic.getDeclaredMethod("validRecipeId", int.class);
        method.setAccessible(true);
        return Boolean.TRUE.equals(method.invoke(null, mode));
    }

    /**
     * After the id is set, recipeIdCursor and recipeIdAnchor are both set to its length: 15 for
     * mypack:hammer_2, and 0 for null.
     */
    private static void setCurrentRecipeId(String recipeId) throws Exception {
        Class<?> logic = Class.forName("dev.taldefen.client.RecipeEditorLogic");
        Method method = logic.getDeclaredMethod("setCurrentRecipeId", String.class);
        method.setAccessible(true);
        method.invoke(null, recipeId);
        findField(logic, "recipeIdCursor").setInt(null, recipeId == null ? 0 : recipeId.length());
        findField(logic, "recipeIdAnchor").setInt(null, recipeId == null ? 0 : recipeId.length());
    }

    /**
     * Resolved against the working directory from user.dir, so the path depends on where the
     * client was started.
     */
    private static Path serverScriptPath(String fileKey) {
        return Path.of(System.getProperty("user.dir"), "kubejs", "server_scripts", "Krd." + fileKey + ".js");
    }

    private static String fileKey(String recipeId) {
        // The key RecipeScriptExport.exportCurrent writes under, so the file that is checked, replaced
        // or patched is the file the export writes.
        return RecipeScriptExport.fileKey(recipeId);
    }

    /**
     * Strips the namespace for the button label; falls back to recipe_2 when no next id is
     * pending.
     */
    private static String displayNextId() {
        String value = pendingNextRecipeId == null ? "recipe_2" : pendingNextRecipeId;
        int colon = value.indexOf(':');
        return colon >= 0 ? value.substring(colon + 1) : value;
    }

    /**
     * Boxes are {x, y, width, height}. The export button is 96 by 20, right-aligned 8 inside the
     * frame and ending 7 above its bottom edge.
     */
    private static int[] exportBox(Object screen) throws Exception {
        int outerX = intField(screen, "outerX");
        int outerY = intField(screen, "outerY");
        int outerW = intField(screen, "outerW");
        int outerH = intField(screen, "outerH");
        return new int[] {outerX + outerW - 104, outerY + outerH - 27, 96, 20};
    }

    /**
     * Starts 168 right of the frame's left edge and ends 216 before its right edge, which leaves
     * room for the export button; the width works out to outerW minus 384. Below 76 it becomes 100
     * and is centred. For outerW 500 the box is 116 wide at outerX plus 168; for outerW 400 the
     * computed 16 is replaced by 100 at outerX plus 150.
     */
    private static int[] reloadBox(Object screen) throws Exception {
        int outerX = intField(screen, "outerX");
        int outerY = intField(screen, "outerY");
        int outerW = intField(screen, "outerW");
        int outerH = intField(screen, "outerH");
        int x = outerX + 94 + 70 + 4;
        int y = outerY + outerH - 27;
        int rightLimit = outerX + outerW - 104 - 108 - 4;
        int width = rightLimit - x;
        if (width < 76) {
            width = 100;
            x = outerX + (outerW - width) / 2;
        }
        return new int[] {x, y, width, 20};
    }

    /**
     * Width is the screen width minus 80, clamped to 410..480, and the panel is centred. A
     * 400-wide screen gives 410, wider than the screen, so x becomes -5; a 600-wide screen gives
     * 480 at x 60.
     */
    private static int[] duplicatePanel(Object screen) throws Exception {
        int width = intField(screen, "width");
        int height = intField(screen, "height");
        int panelW = Math.min(480, Math.max(410, width - 80));
        int panelH = 94;
        return new int[] {(width - panelW) / 2, (height - panelH) / 2, panelW, panelH};
    }

    /**
     * The three buttons total 370 wide with two gaps of 8 and are centred as a row 32 above the
     * panel bottom; with a 410 panel the row starts 20 in.
     */
    private static int[] duplicateCancelBox(Object screen) throws Exception {
        int[] panel = duplicatePanel(screen);
        int gap = 8;
        int cancelW = 82;
        int replaceW = 92;
        int createW = 180;
        int totalW = cancelW + replaceW + createW + gap * 2;
        int x = panel[0] + (panel[2] - totalW) / 2;
        return new int[] {x, panel[1] + panel[3] - 32, cancelW, 20};
    }

    /**
     * Placed 8 right of Cancel; the width must match replaceW above so the row stays centred.
     */
    private static int[] duplicateReplaceBox(Object screen) throws Exception {
        int[] cancel = duplicateCancelBox(screen);
        return new int[] {cancel[0] + cancel[2] + 8, cancel[1], 92, 20};
    }

    /**
     * Placed 8 right of Replace; the width must match createW above.
     */
    private static int[] duplicateCreateBox(Object screen) throws Exception {
        int[] replace = duplicateReplaceBox(screen);
        return new int[] {replace[0] + replace[2] + 8, replace[1], 180, 20};
    }

    /**
     * Centred like the duplicate panel, with the width clamped to 310..380 and a height of 112.
     */
    private static int[] reloadPanel(Object screen) throws Exception {
        int width = intField(screen, "width");
        int height = intField(screen, "height");
        int panelW = Math.min(380, Math.max(310, width - 80));
        int panelH = 112;
        return new int[] {(width - panelW) / 2, (height - panelH) / 2, panelW, panelH};
    }

    /**
     * Two 110-wide buttons with a gap of 12 make 232; with a 310 panel the row starts 39 in.
     */
    private static int[] reloadCancelBox(Object screen) throws Exception {
        int[] panel = reloadPanel(screen);
        int buttonW = 110;
        int gap = 12;
        int totalW = buttonW * 2 + gap;
        int x = panel[0] + (panel[2] - totalW) / 2;
        return new int[] {x, panel[1] + panel[3] - 32, buttonW, 20};
    }

    /**
     * Repeats the 110 width and 12 gap used above, so both must change together.
     */
    private static int[] reloadConfirmBox(Object screen) throws Exception {
        int[] cancel = reloadCancelBox(screen);
        return new int[] {cancel[0] + cancel[2] + 12, cancel[1], 110, 20};
    }

    /**
     * The hovered flag only swaps the fill color; the text sits 6 below the top of the box.
     */
    private static void drawBlueButton(Object screen, Object graphics, int[] box, String text, boolean hovered) throws Exception {
        fill(graphics, box[0], box[1], box[0] + box[2], box[1] + box[3], hovered ? 0xFF245B9E : 0xFF347BC5);
        outline(graphics, box[0], box[1], box[2], box[3], 0xFF82B8E8);
        centeredText(screen, graphics, text, box[0], box[0] + box[2], box[1] + 6, 0xFFFFFFFF);
    }

    private static void drawGrayButton(Object screen, Object graphics, int[] box, String text, boolean hovered) throws Exception {
        fill(graphics, box[0], box[1], box[0] + box[2], box[1] + box[3], hovered ? 0xFF505761 : 0xFF3C424B);
        outline(graphics, box[0], box[1], box[2], box[3], 0xFF858B94);
        centeredText(screen, graphics, text, box[0], box[0] + box[2], box[1] + 6, 0xFFFFFFFF);
    }

    /**
     * Math.max keeps text wider than the box starting at its left edge instead of spilling left of
     * it.
     */
    private static void centeredText(Object screen, Object graphics, String text, int left, int right, int y, int color) throws Exception {
        int width = textWidth(screen, text);
        drawText(screen, graphics, text, left + Math.max(0, (right - left - width) / 2), y, color);
    }

    /**
     * Uses the screen's one-parameter textWidth; if that returns something other than a Number,
     * the width is estimated as 6 per character.
     */
    private static int textWidth(Object screen, String text) throws Exception {
        Method method = findMethod(screen.getClass(), "textWidth", 1);
        Object value = method.invoke(screen, text);
        return value instanceof Number number ? number.intValue() : text.length() * 6;
    }

    /**
     * Uses the screen's first five-parameter text method and passes graphics, text, x, y and color
     * in that order.
     */
    private static void drawText(Object screen, Object graphics, String text, int x, int y, int color) throws Exception {
        Method method = findMethod(screen.getClass(), "text", 5);
        method.invoke(screen, graphics, text, x, y, color);
    }

    /**
     * Picks fill's all-int overload so the boxed int arguments match; fill takes corners x1, y1,
     * x2, y2, not a width and height.
     */
    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) throws Exception {
        Method method = findIntMethod(graphics.getClass(), "fill", 5);
        method.invoke(graphics, x1, y1, x2, y2, color);
    }

    /**
     * Four strips one unit thick lie inside the box edges; for box 10,10,96,20 the top strip
     * covers x 10..106 and y 10..11.
     */
    private static void outline(Object graphics, int x, int y, int width, int height, int color) throws Exception {
        fill(graphics, x, y, x + width, y + 1, color);
        fill(graphics, x, y + height - 1, x + width, y + height, color);
        fill(graphics, x, y, x + 1, y + height, color);
        fill(graphics, x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Reads an int field declared on the screen's class or any superclass, private ones included.
     */
    private static int intField(Object screen, String name) throws Exception {
        return findField(screen.getClass(), name).getInt(screen);
    }

    /**
     * Walks up the superclass chain and returns the first declared match, made accessible; the
     * exception names the starting class.
     */
    private static Field findField(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> current = owner;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + name);
    }

    /**
     * Matches by name and parameter count only, from the most specific class up; among same-count
     * overloads, the one returned follows getDeclaredMethods' order.
     */
    private static Method findMethod(Class<?> owner, String name, int parameterCount) throws NoSuchMethodException {
        Class<?> current = owner;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }

    /**
     * Searches public methods, inherited ones included, for an overload whose parameters are all
     * int; if there is none, it falls back to findMethod's first name-and-count match.
     */
    private static Method findIntMethod(Class<?> owner, String name, int parameterCount) throws NoSuchMethodException {
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                boolean allIntegers = true;
                for (Class<?> parameterType : method.getParameterTypes()) {
                    if (parameterType != int.class) {
                        allIntegers = false;
                        break;
                    }
                }
                if (allIntegers) {
                    return method;
                }
            }
        }
        return findMethod(owner, name, parameterCount);
    }

    /**
     * Returns null for a null target, a missing method or any failure in the call, so callers
     * treat null as absent.
     */
    private static Object invokeOptional(Object target, String name) {
        try {
            if (target == null) {
                return null;
            }
            Method method = findMethod(target.getClass(), name, 0);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Failures are ignored, so a missing pushPose or popPose leaves drawing unchanged.
     */
    private static void invokeNoArgs(Object target, String name) {
        try {
            Method method = findMethod(target.getClass(), name, 0);
            method.invoke(target);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the first public three-parameter translate found and converts each coordinate to that
     * parameter's type; errors are ignored.
     */
    private static void invokeTranslate(Object pose, double x, double y, double z) {
        try {
            for (Method method : pose.getClass().getMethods()) {
                if (method.getName().equals("translate") && method.getParameterCount() == 3) {
                    Class<?>[] parameters = method.getParameterTypes();
                    method.invoke(pose, convertNumber(x, parameters[0]), convertNumber(y, parameters[1]), convertNumber(z, parameters[2]));
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Float and int parameter types get a cast; any other type receives the boxed double.
     */
    private static Object convertNumber(double value, Class<?> type) {
        if (type == float.class || type == Float.class) {
            return (float) value;
        }
        if (type == int.class || type == Integer.class) {
            return (int) value;
        }
        return value;
    }

    /**
     * The test is half-open: left and top edges are inside, right and bottom edges are not, and a
     * null box never matches. For box 10,10,96,20, x 105 hits and x 106 misses.
     */
    private static boolean contains(int mouseX, int mouseY, int[] box) {
        return box != null && mouseX >= box[0] && mouseX < box[0] + box[2] && mouseY >= box[1] && mouseY < box[1] + box[3];
    }

    /**
     * Shows the message through EditorOverlay.showStatus; if that lookup or call fails, the
     * message is printed to standard output instead.
     */
    private static void status(String message, boolean success, long durationMs) {
        try {
            Method method = Class.forName("dev.taldefen.client.EditorOverlay")
                    .getDeclaredMethod("showStatus", String.class, boolean.class, long.class);
            method.setAccessible(true);
            method.invoke(null, message, success, durationMs);
        } catch (Throwable ignored) {
            System.out.println("[KRD v1.1] " + message);
        }
    }

    /**
     * Gets the Minecraft client, its player and the player's connection by reflection, sends
     * reload through the first public one-parameter sendCommand, then calls setScreen with null.
     * Without a player it only shows a status. The GUI is closed only after the command was sent;
     * any failure before that shows a status and logs.
     */
    private static void runReloadAndClose() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            Object player = findField(minecraftClass, "player").get(minecraft);
            if (player == null) {
                status("No player is available", false, 3000L);
                return;
            }
            Object connection = findField(player.getClass(), "connection").get(player);
            Method sendCommand = null;
            for (Method method : connection.getClass().getMethods()) {
                if (method.getName().equals("sendCommand") && method.getParameterCount() == 1) {
                    sendCommand = method;
                    break;
                }
            }
            if (sendCommand == null) {
                throw new NoSuchMethodException("sendCommand");
            }
            // The command text has no leading slash.
            sendCommand.invoke(connection, "reload");
            for (Method method : minecraftClass.getMethods()) {
                if (method.getName().equals("setScreen") && method.getParameterCount() == 1) {
                    // The null is wrapped in an array so it is passed as the single argument
                    // rather than as an empty argument list.
                    method.invoke(minecraft, new Object[] {null});
                    break;
                }
            }
            System.out.println("[KRD v1.1] Sent /reload and closed the GUI");
        } catch (Throwable throwable) {
            status("Could not run /reload", false, 3200L);
            log("Reload failed", throwable);
        }
    }

    /**
     * Writes the message and the throwable to standard error, then prints the stack trace.
     */
    private static void log(String message, Throwable throwable) {
        System.err.println("[KRD v1.1] " + message + ": " + throwable);
        throwable.printStackTrace();
    }
}
