/*
 * Shows a three-panel recipe designer over the game. RecipeEditorLogic draws the left and centre
 * panels, and this class draws a paged 5 by 6 grid of the items JEI lists, filtered by a search
 * text. Items load once JEI is ready. They are dragged from the grid, from nine input slots or
 * from an output slot, and are placed when the mouse button is released. Each render recomputes
 * the layout from the screen size before drawing, and the helper overlay classes draw after it.
 * Input events go first to those helper classes in a fixed order; this class handles an event only
 * when none of them claims it. GuiGraphics methods are found once by reflection, and any call that
 * fails just skips that drawing. Search text, page and selected id live in static fields, so a
 * later instance of the screen picks them up.
 */
package dev.taldefen.client;

import dev.taldefen.jei.KrdJeiPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RecipeDesignerScreen extends Screen {
    private static final int GRID_COLUMNS = 5;
    private static final int GRID_ROWS = 6;
    /**
     * 30 slots per page; page p shows filtered indices p * 30 through p * 30 + 29.
     */
    private static final int ITEMS_PER_PAGE = GRID_COLUMNS * GRID_ROWS;

    /**
     * Static, so they outlive this screen. The constructor reads the search text and page back,
     * and applyFilter reselects the entry whose id matches savedSelectedId.
     */
    private static String savedSearchText = "";
    private static int savedPage = 0;
    private static String savedSelectedId = "";

    /**
     * Found once by resolveGraphicsMethods and shared by every instance; while one is null its
     * wrapper draws nothing.
     */
    private static Method fillMethod;
    private static Method drawStringMethod;
    private static Method renderItemMethod;
    private static Method renderTooltipMethod;
    private static Method fontWidthMethod;

    /**
     * Set before the scan starts, so the scan runs at most once per class load even if it finds
     * nothing.
     */
    private static boolean graphicsMethodsResolved;

    /**
     * allItems holds every non-null, non-empty stack from JEI in JEI's order. filteredItems is the
     * subset matching the search, and every paging, hover and selection index points into
     * filteredItems.
     */
    private final List<ItemEntry> allItems = new ArrayList<>();
    private final List<ItemEntry> filteredItems = new ArrayList<>();

    private boolean itemsLoaded;
    /**
     * Stays non-empty until the first successful load, and drawItemsPanel reports any non-empty
     * value as a load failure in its status line.
     */
    private String loadError = "Waiting for JEI...";
    private String searchText;
    private boolean searchFocused;
    private int page;
    /**
     * Both are indices into filteredItems, or -1. The selection is reset by every applyFilter. The
     * hover index is recomputed by each drawItemsPanel, so key handlers see the slot that was
     * under the mouse in the last frame.
     */
    private int selectedFilteredIndex = -1;
    private int hoveredFilteredIndex = -1;

    // Outer designer box.
    private int outerX;
    private int outerY;
    private int outerW;
    private int outerH;

    // Panel bounds.
    private int leftX;
    private int leftY;
    private int leftW;
    private int leftH;

    private int centerX;
    private int centerY;
    private int centerW;
    private int centerH;

    private int itemsX;
    private int itemsY;
    private int itemsW;
    private int itemsH;

    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;

    private int previousX;
    private int previousY;
    private int previousW;
    private int previousH;

    private int nextX;
    private int nextY;
    private int nextW;
    private int nextH;

    private int gridX;
    private int gridY;
    private int gridSlot;
    private int gridGap;

    private int lastMouseX;
    private int lastMouseY;

    // Recipe builder slots, filled by drag and drop.
    private int recipeInputX;
    private int recipeInputY;
    private int recipeSlotSize;
    private int recipeSlotGap;
    private int recipeOutputX;
    private int recipeOutputY;
    private int recipeOutputSize;

    /**
     * Nine input slots, addressed by the index recipeInputIndexAt returns; a null element is an
     * empty slot.
     */
    private final Object[] recipeInputs = new Object[9];
    private Object recipeOutput;

    /**
     * Non-null only from beginDrag until the release that calls endDrag; while set, render draws
     * it under the cursor instead of a tooltip.
     */
    private Object draggingStack;
    private int draggingSourceType = -1; // 0 = item list, 1 = recipe input, 2 = output
    /**
     * Holds the filtered index for an item-list drag, the slot index for an input drag and 0 for
     * the output.
     */
    private int draggingSourceIndex = -1;

    public RecipeDesignerScreen() {
        super(Component.literal("KubeJS Recipe Designer - v1.0.0"));
        this.searchText = savedSearchText;
        // Only the lower bound is applied here; setPage applies the upper bound once the items are
        // filtered.
        this.page = Math.max(0, savedPage);
        RecipeEditorLogic.onConstruct(this);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Everything from layout to the dragged item runs in one try, so an error logs a stack
        // trace and skips the rest of this frame's base drawing, while the overlay calls after the
        // catch still run.
        try {
            resolveGraphicsMethods(graphics);
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            // Layout must come first because every draw below, and the click handlers, read the
            // bounds it sets.
            updateLayout();
            ensureItemsLoaded();

            fill(graphics, 0, 0, width, height, 0xB8202530);
            fill(graphics, outerX, outerY, outerX + outerW, outerY + outerH, 0xF020252D);
            outline(graphics, outerX, outerY, outerW, outerH, 0xFF9AA2AF);

            fill(graphics, outerX + 1, outerY + 1, outerX + outerW - 1, outerY + 23, 0xFF303743);
            text(graphics, "KubeJS Recipe Designer  -  v1.0.0 JEI Import + Recipe Editing", outerX + 8, outerY + 7, 0xFFF2F4F7);

            drawLeftPanel(graphics);
            drawCenterPanel(graphics);
            drawItemsPanel(graphics, mouseX, mouseY);
            EditorOverlay.drawItemsHeader(this, graphics);
            drawBottomButtons(graphics);

            // Drawn last in the base pass, shifted by 8 so the 16-pixel item is centred on the
            // cursor; the overlay calls after the catch still paint over it.
            if (draggingStack != null) {
                renderItem(graphics, draggingStack, mouseX - 8, mouseY - 8);
            } else if (hoveredFilteredIndex >= 0 && hoveredFilteredIndex < filteredItems.size()) {
                renderTooltip(graphics, filteredItems.get(hoveredFilteredIndex).stack, mouseX, mouseY);
            }
        } catch (Throwable throwable) {
            System.err.println("[KubeJS Recipe Designer v1.0.0] GUI render error:");
            throwable.printStackTrace();
        }
        EditorOverlay.drawHoverEffects(this, graphics);
        FuelExportAndUndoRedo.drawUndoRedo(this, graphics);
        RemoveOriginalCheckbox.draw(this, graphics);
        RecipeIdEditBox.render(this, graphics, mouseX, mouseY, partialTicks);
        // The v1.1 layer draws over the finished screen: type list and custom editors, then the
        // Create editor, then the status line of every mode.
        V11Layer.afterRender(this, graphics, mouseX, mouseY);
        CreateCraftingEditor.afterRender(this, graphics, mouseX, mouseY);
        CompressorFocusAndStatus.afterRender(this, graphics);
    }

    private void drawLeftPanel(GuiGraphics graphics) {
        RecipeEditorLogic.drawLeftPanel(this, graphics);
    }

    private void drawCenterPanel(GuiGraphics graphics) {
        RecipeEditorLogic.drawCenterPanel(this, graphics);
    }

    private void drawSearchBox(GuiGraphics graphics) {
        int searchBorderColor = searchFocused ? 0xFF79B8FF : 0xFF596371;
        fill(graphics, searchX, searchY, searchX + searchW, searchY + searchH, 0xFF090C10);
        outline(graphics, searchX, searchY, searchW, searchH, searchBorderColor);
        String renderedText;
        if (searchText.isEmpty() && !searchFocused) {
            renderedText = "Search items...";
        } else {
            // Dividing the clock by 500 and testing the low bit shows the cursor for 500 ms, then
            // hides it for 500 ms.
            boolean showCursor = searchFocused && (System.currentTimeMillis() / 500L & 1L) == 0L;
            renderedText = searchText + (showCursor ? "_" : "");
        }
        int textColor = searchText.isEmpty() && !searchFocused ? 0xFF8F98A6 : 0xFFE9EDF3;
        // The allowance assumes about 6 pixels per character, with a floor of 12. A 180-pixel box
        // gives 180 / 6 - 2 = 28, so longer text is cut to 25 characters plus "...".
        text(graphics, trim(renderedText, Math.max(12, searchW / 6 - 2)), searchX + 5, searchY + 6, textColor);
    }

    private void drawItemsPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared first, so it is set only when the mouse is over a slot that holds an item on
        // this page.
        hoveredFilteredIndex = -1;
        fill(graphics, itemsX, itemsY, itemsX + itemsW, itemsY + itemsH, 0xFF171B21);
        outline(graphics, itemsX, itemsY, itemsW, itemsH, 0xFF5A6370);

        // Inside JEI nav bar.
        boolean prevEnabled = page > 0;
        boolean nextEnabled = page + 1 < pageCount();
        // Both buttons use the plain style; only the label colour greys out on the first or last
        // page.
        previewButton(graphics, previousX, previousY, previousW, previousH, false);
        previewButton(graphics, nextX, nextY, nextW, nextH, false);
        text(graphics, "< Previous", previousX + 4, previousY + 6, prevEnabled ? 0xFFD9DEE7 : 0xFF777C84);
        text(graphics, "Next >", nextX + 7, nextY + 6, nextEnabled ? 0xFFD9DEE7 : 0xFF777C84);
        int pageCount = pageCount();
        // With 61 filtered items pageCount is 3, so page 0 reads "1 / 3"; an empty list reads "0 /
        // 0".
        String pageString = pageCount == 0 ? "0 / 0" : page + 1 + " / " + pageCount;
        int boxLeft = previousX + previousW;
        int boxRight = nextX;
        // Centres the label in the gap between the two buttons; text wider than the gap starts at
        // the gap's left edge.
        int pageTextX = boxLeft + Math.max(0, (boxRight - boxLeft - textWidth(pageString)) / 2);
        text(graphics, pageString, pageTextX, previousY + 6, 0xFFF0F2F6);

        int dividerY = previousY + previousH + 3;
        fill(graphics, itemsX + 5, dividerY, itemsX + itemsW - 5, dividerY + 1, 0xFF46505D);

        // All 30 slot frames are drawn, even on a short last page, but only indices below pageEnd
        // get an item and can become hovered. For 61 items, page 2 covers indices 60 to 89 with
        // pageEnd 61, so only the first slot is filled.
        int pageStart = page * ITEMS_PER_PAGE;
        int pageEnd = Math.min(filteredItems.size(), pageStart + ITEMS_PER_PAGE);
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int col = i % GRID_COLUMNS;
            int row = i / GRID_COLUMNS;
            int slotX = gridX + col * (gridSlot + gridGap);
            int slotY = gridY + row * (gridSlot + gridGap);
            int index = pageStart + i;
            boolean hovered = contains(mouseX, mouseY, slotX, slotY, gridSlot, gridSlot);
            boolean selected = index == selectedFilteredIndex;
            // Selected takes priority over hovered when the fill colour is chosen.
            int slotFill = selected ? 0xFF315F8C : hovered ? 0xFF39424E : 0xFF252B33;
            fill(graphics, slotX, slotY, slotX + gridSlot, slotY + gridSlot, slotFill);
            outline(graphics, slotX, slotY, gridSlot, gridSlot, selected ? 0xFF86C8FF : 0xFF5D6673);
            if (index < pageEnd) {
                // Centres the 16-pixel item; with gridSlot 18 the offset is 1 on each axis.
                renderItem(graphics, filteredItems.get(index).stack, slotX + (gridSlot - 16) / 2, slotY + (gridSlot - 16) / 2);
                if (hovered) {
                    hoveredFilteredIndex = index;
                }
            }
        }

        int statusY = itemsY + itemsH - 20;
        fill(graphics, itemsX + 5, statusY - 3, itemsX + itemsW - 5, statusY - 2, 0xFF46505D);
        String status;
        int statusColor;
        // The checks run in this order, so a load error hides both the count and the selection.
        if (!loadError.isEmpty()) {
            status = "Item load failed";
            statusColor = 0xFFFF8080;
        } else if (filteredItems.isEmpty()) {
            status = "No matching items";
            statusColor = 0xFFB8C0CC;
        } else if (selectedFilteredIndex >= 0 && selectedFilteredIndex < filteredItems.size()) {
            // Ids longer than 22 characters show 19 characters plus "...".
            status = trim(filteredItems.get(selectedFilteredIndex).id, 22);
            statusColor = 0xFFB8C0CC;
        } else {
            status = filteredItems.size() + " items";
            statusColor = 0xFFB8C0CC;
        }
        text(graphics, status, itemsX + 7, statusY + 2, statusColor);
        RecipeEditorLogic.drawItemsHover(this, graphics, mouseX, mouseY);
    }

    private void drawBottomButtons(GuiGraphics graphics) {
        // The button row sits 27 pixels above the box's bottom edge, and Export is drawn in the
        // primary style at the right.
        int y = outerY + outerH - 27;
        previewButton(graphics, outerX + 8, y, 80, 20, false);
        text(graphics, "Import", outerX + 26, y + 7, 0xFFD9DEE7);
        previewButton(graphics, outerX + 94, y, 70, 20, false);
        text(graphics, "Clear", outerX + 113, y + 7, 0xFFD9DEE7);
        previewButton(graphics, outerX + outerW - 104, y, 96, 20, true);
        text(graphics, "Export KubeJS", outerX + outerW - 96, y + 7, 0xFFFFFFFF);
        RecipeEditorLogic.drawBottomHover(this, graphics);
    }

    private void updateLayout() {
        // A small outer designer margin.
        outerX = Math.max(5, width / 48);
        outerY = Math.max(5, height / 20);
        outerW = Math.max(410, width - outerX * 2);
        outerH = Math.max(235, height - outerY * 2);

        int panelY = outerY + 31;
        int panelH = outerY + outerH - 35 - panelY;
        int leftGap = 10;

        // For outerW 460, leftW clamps 92 into 86..102 and stays 92, and itemsW clamps 153 into
        // 150..176 and stays 153. That gives itemsX 309, centerX 120 and centerW 179; the centre
        // panel takes whatever width is left.
        leftW = Math.max(86, Math.min(102, outerW / 5));
        itemsW = Math.max(150, Math.min(176, outerW / 3));
        leftX = outerX + 8;
        leftY = panelY;
        leftH = panelH;

        itemsX = outerX + outerW - itemsW - 8;
        itemsY = panelY;
        itemsH = panelH;

        centerX = leftX + leftW + leftGap;
        centerY = panelY;
        centerW = itemsX - leftGap - centerX;
        centerH = panelH;

        searchX = centerX + 12;
        searchW = Math.max(80, centerW - 24);
        searchH = 19;
        // The search box is anchored to the centre panel's bottom, 11 pixels above its edge.
        searchY = centerY + centerH - searchH - 11;

        previousX = itemsX + 5;
        previousY = itemsY + 6;
        previousW = 66;
        previousH = 19;
        nextW = 43;
        nextH = 19;
        nextX = itemsX + itemsW - nextW - 5;
        nextY = previousY;

        gridGap = 3;
        gridY = previousY + previousH + 10;
        int gridAreaW = itemsW - 12;
        // Reserve space at the bottom for the status line.
        int gridAreaH = Math.max(1, itemsY + itemsH - 25 - gridY);
        int slotByWidth = (gridAreaW - gridGap * (GRID_COLUMNS - 1)) / GRID_COLUMNS;
        int slotByHeight = (gridAreaH - gridGap * (GRID_ROWS - 1)) / GRID_ROWS;
        // slotByWidth is (141 - 12) / 5 = 25 and slotByHeight is (118 - 15) / 6 = 17. The smaller
        // value, 17, is raised to the floor of 18, so the floor takes precedence over fitting the
        // height.
        gridSlot = Math.max(18, Math.min(23, Math.min(slotByWidth, slotByHeight)));
        int totalGridW = gridSlot * GRID_COLUMNS + gridGap * (GRID_COLUMNS - 1);
        // Centres the grid: its width is 5 * 18 + 4 * 3 = 102, so gridX is 309 + (153 - 102) / 2 =
        // 334.
        gridX = itemsX + (itemsW - totalGridW) / 2;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handlers are tried in order and the first to return true wins. The first five return
        // before FuelExportAndUndoRedo.beforeMouseClicked, so its before and after calls are skipped for
        // them. The v1.1 layer sees every click first; the Create button lies inside its type list.
        if (CreateCraftingEditor.mouseClicked(this, mouseX, mouseY, button)) return true;
        if (V11Layer.mouseClicked(this, mouseX, mouseY, button)) return true;
        if (RecipeIdEditBox.mouseClicked(this, mouseX, mouseY, button)) return true;
        if (RecipeIdMouseSelection.handleMouseClicked(this, mouseX, mouseY, button)) return true;
        if (RemoveOriginalCheckbox.handleMouseClicked(this, mouseX, mouseY, button)) return true;
        if (FuelExportAndUndoRedo.handleUndoRedoClick(this, mouseX, mouseY, button)) {
            FuelExportAndUndoRedo.afterMouseClicked(this);
            return true;
        }
        FuelExportAndUndoRedo.beforeMouseClicked(this);
        // RecipeEditorLogic returns -1 when it does not take the click; 0 stops the handling here
        // and returns false, and any other value returns true. Every path after beforeMouseClicked
        // ends with afterMouseClicked, so the two calls stay paired.
        int logicResult = RecipeEditorLogic.handleMouseClicked(this, mouseX, mouseY, button);
        if (logicResult != -1) {
            FuelExportAndUndoRedo.afterMouseClicked(this);
            return logicResult != 0;
        }

        int mx = (int) mouseX;
        int my = (int) mouseY;

        // A click on the search box focuses it. Any click that gets past this check clears focus
        // before the remaining checks run.
        if (contains(mx, my, searchX, searchY, searchW, searchH)) {
            searchFocused = true;
            FuelExportAndUndoRedo.afterMouseClicked(this);
            return true;
        }
        searchFocused = false;

        if (button == 0 && contains(mx, my, previousX, previousY, previousW, previousH)) {
            // setPage clamps, so Previous on the first page or Next on the last page is consumed
            // but changes nothing.
            setPage(page - 1);
            FuelExportAndUndoRedo.afterMouseClicked(this);
            return true;
        }
        if (button == 0 && contains(mx, my, nextX, nextY, nextW, nextH)) {
            setPage(page + 1);
            FuelExportAndUndoRedo.afterMouseClicked(this);
            return true;
        }

        // Computed once for both buttons; a negative value means the point is over no input slot.
        int trayIndex = recipeInputIndexAt(mx, my);
        // A right click empties the input slot or output under the cursor, and it is consumed even
        // when that slot is already empty.
        if (button == 1) {
            if (trayIndex >= 0) {
                recipeInputs[trayIndex] = null;
                FuelExportAndUndoRedo.afterMouseClicked(this);
                return true;
            }
            if (contains(mx, my, recipeOutputX, recipeOutputY, recipeOutputSize, recipeOutputSize)) {
                recipeOutput = null;
                FuelExportAndUndoRedo.afterMouseClicked(this);
                return true;
            }
        }
        if (button == 0) {
            // A left click on a filled input slot or on the output picks up its stack. The stack
            // stays in its slot until the release decides whether it moved.
            if (trayIndex >= 0 && recipeInputs[trayIndex] != null) {
                beginDrag(recipeInputs[trayIndex], 1, trayIndex);
                FuelExportAndUndoRedo.afterMouseClicked(this);
                return true;
            }
            if (contains(mx, my, recipeOutputX, recipeOutputY, recipeOutputSize, recipeOutputSize) && recipeOutput != null) {
                beginDrag(recipeOutput, 2, 0);
                FuelExportAndUndoRedo.afterMouseClicked(this);
                return true;
            }

            // Repeats the slot geometry of drawItemsPanel, so hits line up with what is drawn.
            int start = page * ITEMS_PER_PAGE;
            for (int local = 0; local < ITEMS_PER_PAGE; local++) {
                int col = local % GRID_COLUMNS;
                int row = local / GRID_COLUMNS;
                int slotX = gridX + col * (gridSlot + gridGap);
                int slotY = gridY + row * (gridSlot + gridGap);
                if (contains(mx, my, slotX, slotY, gridSlot, gridSlot)) {
                    int index = start + local;
                    // A click on an empty slot of a short last page is consumed but selects
                    // nothing.
                    if (index < filteredItems.size()) {
                        selectedFilteredIndex = index;
                        savedSelectedId = filteredItems.get(index).id;
                        // Only starts a drag; the item is placed when it is dropped on a slot.
                        beginDrag(filteredItems.get(index).stack, 0, index);
                    }
                    FuelExportAndUndoRedo.afterMouseClicked(this);
                    return true;
                }
            }
        }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        FuelExportAndUndoRedo.afterMouseClicked(this);
        return handled;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (CreateCraftingEditor.mouseReleased(this, mouseX, mouseY, button)) return true;
        if (V11Layer.mouseReleased(this, mouseX, mouseY, button)) return true;
        if (RecipeIdEditBox.mouseReleased(this, mouseX, mouseY, button)) return true;
        if (RecipeIdMouseSelection.handleMouseReleased(this, mouseX, mouseY, button)) return true;
        FuelExportAndUndoRedo.beforeMouseReleased(this);
        // Uses the same -1, 0 and other-value contract as in mouseClicked.
        int logicResult = RecipeEditorLogic.handleMouseReleased(this, mouseX, mouseY, button);
        if (logicResult != -1) {
            FuelExportAndUndoRedo.afterMouseReleased(this);
            return logicResult != 0;
        }
        // On a left release, a stack dropped over an input slot replaces that slot's content, and
        // one dropped over the output becomes the output. A stack dropped anywhere else changes
        // nothing, so an item dragged out of a slot stays where it was.
        if (button == 0 && draggingStack != null) {
            int mx = (int) mouseX;
            int my = (int) mouseY;
            int trayIndex = recipeInputIndexAt(mx, my);
            if (trayIndex >= 0) {
                recipeInputs[trayIndex] = draggingStack;
                // For example, dragging from input 2 onto input 5 fills slot 5 and then clears
                // slot 2; dropping it back on slot 2 clears nothing.
                clearMovedSource(1, trayIndex);
            } else if (contains(mx, my, recipeOutputX, recipeOutputY, recipeOutputSize, recipeOutputSize)) {
                recipeOutput = draggingStack;
                clearMovedSource(2, 0);
            }
            // The drag always ends on a left release, whether or not it landed on a slot.
            endDrag();
            FuelExportAndUndoRedo.afterMouseReleased(this);
            return true;
        }
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        FuelExportAndUndoRedo.afterMouseReleased(this);
        return handled;
    }

    /**
     * Tells RecipeEditorLogic about every drag start together with its source.
     */
    private void beginDrag(Object stack, int sourceType, int sourceIndex) {
        draggingStack = stack;
        draggingSourceType = sourceType;
        draggingSourceIndex = sourceIndex;
        RecipeEditorLogic.onBeginDrag(this, sourceType, sourceIndex);
    }

    /**
     * Empties the source only for a move. An input slot is cleared unless it is also the target,
     * and the output is cleared when dropped on an input. An item-list source is never cleared, so
     * dragging from the grid copies the item.
     */
    private void clearMovedSource(int targetType, int targetIndex) {
        if (draggingSourceType == 1 && (targetType != 1 || draggingSourceIndex != targetIndex)) {
            recipeInputs[draggingSourceIndex] = null;
        } else if (draggingSourceType == 2 && targetType != 2) {
            recipeOutput = null;
        }
    }

    private void endDrag() {
        draggingStack = null;
        draggingSourceType = -1;
        draggingSourceIndex = -1;
    }

    /**
     * Hit testing of the input slots is done by RecipeEditorLogic; -1 means the point is over no
     * slot.
     */
    private int recipeInputIndexAt(int mouseX, int mouseY) {
        return RecipeEditorLogic.recipeInputIndexAt(this, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (V11Layer.mouseScrolled(this, mouseX, mouseY, scrollX, scrollY)) return true;
        // Scrolling anywhere over the items panel changes the page: negative scrollY goes forward
        // and positive goes back. The event is consumed even at either end.
        if (contains((int) mouseX, (int) mouseY, itemsX, itemsY, itemsW, itemsH)) {
            if (scrollY < 0D) {
                setPage(page + 1);
            }
            if (scrollY > 0D) {
                setPage(page - 1);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (CreateCraftingEditor.keyPressed(this, keyCode, scanCode, modifiers)) return true;
        if (V11Layer.keyPressed(this, keyCode, scanCode, modifiers)) return true;
        if (RecipeIdEditBox.keyPressed(this, keyCode, scanCode, modifiers)) {
            return true;
        }
        // Undo and redo keys are checked before beforeKeyPressed, so the before and after hooks
        // are not both run for them.
        if (FuelExportAndUndoRedo.handleUndoRedoKey(this, keyCode, scanCode, modifiers)) {
            FuelExportAndUndoRedo.afterKeyPressed(this);
            return true;
        }
        FuelExportAndUndoRedo.beforeKeyPressed(this);
        int logicResult = RecipeEditorLogic.handleKeyPressed(this, keyCode, scanCode, modifiers);
        if (logicResult != -1) {
            FuelExportAndUndoRedo.afterKeyPressed(this);
            return logicResult != 0;
        }
        // While the search box has focus, only backspace, enter and escape are handled here. Other
        // keys go to the base Screen and never reach the R and U shortcuts.
        if (searchFocused) {
            // 259, 257 and 256 are the GLFW codes for backspace, enter and escape. Escape here
            // only drops focus, because the base handler that would close the screen is not
            // called.
            if (keyCode == 259 && !searchText.isEmpty()) {
                searchText = searchText.substring(0, searchText.length() - 1);
                savedSearchText = searchText;
                // Any edit of the search text returns to the first page.
                applyFilter(true);
                FuelExportAndUndoRedo.afterKeyPressed(this);
                return true;
            }
            if (keyCode == 257 || keyCode == 256) {
                searchFocused = false;
                FuelExportAndUndoRedo.afterKeyPressed(this);
                return true;
            }
            boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
            FuelExportAndUndoRedo.afterKeyPressed(this);
            return handled;
        }


        // R and U act on the slot that was under the mouse in the last frame. The state is saved
        // first so the search, page, selection and draft can be restored later.
        if (hoveredFilteredIndex >= 0 && hoveredFilteredIndex < filteredItems.size()) {
            Object hoveredStack = filteredItems.get(hoveredFilteredIndex).stack;
            if (keyCode == 82) { // R
                saveState();
                boolean handled = KrdJeiPlugin.showRecipes(hoveredStack);
                FuelExportAndUndoRedo.afterKeyPressed(this);
                return handled;
            }
            if (keyCode == 85) { // U
                saveState();
                boolean handled = KrdJeiPlugin.showUses(hoveredStack);
                FuelExportAndUndoRedo.afterKeyPressed(this);
                return handled;
            }
        }
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        FuelExportAndUndoRedo.afterKeyPressed(this);
        return handled;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (CreateCraftingEditor.charTyped(this, codePoint, modifiers)) return true;
        if (V11Layer.charTyped(this, codePoint, modifiers)) return true;
        if (RecipeIdEditBox.charTyped(this, codePoint, modifiers)) {
            return true;
        }
        FuelExportAndUndoRedo.beforeCharTyped(this);
        int logicResult = RecipeEditorLogic.handleCharTyped(this, codePoint, modifiers);
        if (logicResult != -1) {
            FuelExportAndUndoRedo.afterCharTyped(this);
            return logicResult != 0;
        }
        // Appends printable characters while the text is under 80 characters; control characters
        // and further input fall through to the base handler.
        if (searchFocused && !Character.isISOControl(codePoint) && searchText.length() < 80) {
            searchText = searchText + codePoint;
            savedSearchText = searchText;
            applyFilter(true);
            FuelExportAndUndoRedo.afterCharTyped(this);
            return true;
        }
        boolean handled = super.charTyped(codePoint, modifiers);
        FuelExportAndUndoRedo.afterCharTyped(this);
        return handled;
    }

    /**
     * Writes the static fields for the next instance. savedSelectedId is left unchanged when no
     * valid entry is selected.
     */
    private void saveState() {
        savedSearchText = searchText;
        savedPage = page;
        if (selectedFilteredIndex >= 0 && selectedFilteredIndex < filteredItems.size()) {
            savedSelectedId = filteredItems.get(selectedFilteredIndex).id;
        }
        RecipeEditorLogic.saveDraft(this);
    }

    /**
     * Clamps to the range 0 through pageCount - 1, with 0 the only page when the list is empty.
     * For 61 items, a request for page 5 gives page 2.
     */
    private void setPage(int newPage) {
        int maxPage = Math.max(0, pageCount() - 1);
        page = Math.max(0, Math.min(maxPage, newPage));
        savedPage = page;
    }

    private int pageCount() {
        // Ceiling division: 61 items give (61 + 29) / 30 = 3 pages.
        return filteredItems.isEmpty() ? 0 : (filteredItems.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE;
    }

    /**
     * Called every frame. It returns early with a message until JEI is ready and gives a non-empty
     * list, then builds allItems once.
     */
    private void ensureItemsLoaded() {
        if (itemsLoaded) {
            return;
        }
        if (!KrdJeiPlugin.isReady()) {
            loadError = "Waiting for JEI runtime...";
            return;
        }
        List<?> stacks = KrdJeiPlugin.getJeiOrderedItemStacks();
        if (stacks.isEmpty()) {
            loadError = "JEI returned no items.";
            return;
        }
        allItems.clear();
        for (Object stack : stacks) {
            // Null and empty stacks are skipped, so no grid slot ever shows an empty stack.
            if (stack == null || isEmptyStack(stack)) {
                continue;
            }
            String id = stackId(stack);
            String name = stackName(stack);
            allItems.add(new ItemEntry(stack, name, id));
        }
        itemsLoaded = true;
        loadError = "";
        // The page is not reset, so a page restored from the static fields survives, clamped to
        // the new page count.
        applyFilter(false);
    }

    private void applyFilter(boolean resetPage) {
        filteredItems.clear();
        String raw = searchText.trim().toLowerCase(Locale.ROOT);
        boolean modOnly = raw.startsWith("@");
        String query = modOnly ? raw.substring(1) : raw;
        for (ItemEntry entry : allItems) {
            if (query.isEmpty()) {
                filteredItems.add(entry);
            } else if (modOnly) {
                String namespace = entry.id.contains(":") ? entry.id.substring(0, entry.id.indexOf(':')) : entry.id;
                if (namespace.contains(query)) {
                    filteredItems.add(entry);
                }
            } else if (entry.nameLower.contains(query) || entry.idLower.contains(query)) {
                filteredItems.add(entry);
            }
        }
        if (resetPage) {
            page = 0;
        }
        // Runs in both cases, so the page is clamped to the new count and stored.
        setPage(page);
        // The selection is found again by id, because the same item can sit at a different index
        // after filtering. If the item is filtered out the index becomes -1, but savedSelectedId
        // is kept, so the selection returns when the item matches again.
        selectedFilteredIndex = -1;
        if (!savedSelectedId.isEmpty()) {
            for (int i = 0; i < filteredItems.size(); i++) {
                if (savedSelectedId.equals(filteredItems.get(i).id)) {
                    selectedFilteredIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Called by reflection because stacks are held as Object. If the call fails, the stack counts
     * as non-empty and is kept.
     */
    private static boolean isEmptyStack(Object stack) {
        try {
            Method isEmpty = stack.getClass().getMethod("isEmpty");
            Object value = isEmpty.invoke(stack);
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the display name through getHoverName and then getString; any failure gives "Unknown
     * item".
     */
    private static String stackName(Object stack) {
        try {
            Method hoverName = stack.getClass().getMethod("getHoverName");
            Object component = hoverName.invoke(stack);
            Method getString = component.getClass().getMethod("getString");
            Object value = getString.invoke(component);
            return String.valueOf(value);
        } catch (Throwable ignored) {
            return "Unknown item";
        }
    }

    /**
     * Looks the item up in the built-in item registry with the first one-argument getKey it finds.
     * The key's string form is the namespaced id used by search and the status line; any failure
     * gives "unknown:unknown".
     */
    private static String stackId(Object stack) {
        try {
            Object item = stack.getClass().getMethod("getItem").invoke(stack);
            Class<?> registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            Object itemRegistry = registries.getField("ITEM").get(null);
            Method getKey = null;
            for (Method method : itemRegistry.getClass().getMethods()) {
                if (method.getName().equals("getKey") && method.getParameterCount() == 1) {
                    getKey = method;
                    break;
                }
            }
            if (getKey != null) {
                return String.valueOf(getKey.invoke(itemRegistry, item));
            }
        } catch (Throwable ignored) {
        }
        return "unknown:unknown";
    }

    /**
     * Scans the public methods once, looking for four overloads. These are fill with five ints,
     * drawString with a String, three ints and a boolean, renderItem with an ItemStack and two
     * ints, and a four-argument renderTooltip ending in two ints.
     */
    private static void resolveGraphicsMethods(GuiGraphics graphics) {
        if (graphicsMethodsResolved) {
            return;
        }
        graphicsMethodsResolved = true;
        Method tooltipFallback = null;
        for (Method method : graphics.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (fillMethod == null && method.getName().equals("fill") && params.length == 5 && allInts(params)) {
                fillMethod = method;
            }
            if (drawStringMethod == null && method.getName().equals("drawString")
                    && params.length == 6 && params[2] == int.class && params[3] == int.class
                    && params[4] == int.class && params[5] == boolean.class && params[1] == String.class) {
                drawStringMethod = method;
            }
            if (renderItemMethod == null && method.getName().equals("renderItem")
                    && params.length == 3 && params[1] == int.class && params[2] == int.class
                    && params[0].getName().equals("net.minecraft.world.item.ItemStack")) {
                renderItemMethod = method;
            }
            // A renderTooltip whose second parameter is an ItemStack is preferred. Otherwise the
            // first other match found is kept as the fallback.
            if (method.getName().equals("renderTooltip") && params.length == 4 && params[2] == int.class && params[3] == int.class) {
                if (params[1].getName().equals("net.minecraft.world.item.ItemStack")) {
                    renderTooltipMethod = method;
                } else if (tooltipFallback == null) {
                    tooltipFallback = method;
                }
            }
        }
        if (renderTooltipMethod == null) {
            renderTooltipMethod = tooltipFallback;
        }
    }

    private static boolean allInts(Class<?>[] params) {
        for (Class<?> param : params) {
            if (param != int.class) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like the other drawing wrappers, it swallows errors and draws nothing when its method was
     * not found, so a failed call does not end the frame.
     */
    private static void fill(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        try {
            if (fillMethod != null) {
                fillMethod.invoke(graphics, x1, y1, x2, y2, color);
            }
        } catch (Throwable ignored) {
        }
    }

    private void text(GuiGraphics graphics, String string, int x, int y, int color) {
        try {
            if (drawStringMethod != null) {
                // The final false is drawString's shadow flag, so text is drawn without a drop
                // shadow.
                drawStringMethod.invoke(graphics, font, string, x, y, color, false);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The Font width method is looked up on first use and cached statically. If the lookup or call
     * fails, the width falls back to 6 pixels per character.
     */
    private int textWidth(String string) {
        try {
            if (fontWidthMethod == null) {
                fontWidthMethod = font.getClass().getMethod("width", String.class);
            }
            Object value = fontWidthMethod.invoke(font, string);
            if (value instanceof Number n) {
                return n.intValue();
            }
        } catch (Throwable ignored) {
        }
        return string.length() * 6;
    }

    private static void renderItem(GuiGraphics graphics, Object stack, int x, int y) {
        try {
            if (renderItemMethod != null) {
                renderItemMethod.invoke(graphics, stack, x, y);
            }
        } catch (Throwable ignored) {
        }
    }

    private void renderTooltip(GuiGraphics graphics, Object stack, int mouseX, int mouseY) {
        try {
            if (renderTooltipMethod != null) {
                renderTooltipMethod.invoke(graphics, font, stack, mouseX, mouseY);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws a 1-pixel border inside the rectangle as four fills: top, bottom, left, then right.
     */
    private static void outline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        fill(graphics, x, y, x + w, y + 1, color);
        fill(graphics, x, y + h - 1, x + w, y + h, color);
        fill(graphics, x, y, x + 1, y + h, color);
        fill(graphics, x + w - 1, y, x + w, y + h, color);
    }

    private static void previewSlot(GuiGraphics graphics, int x, int y, int size) {
        fill(graphics, x, y, x + size, y + size, 0xFF090C10);
        outline(graphics, x, y, size, size, 0xFF4F5966);
        fill(graphics, x + 3, y + 3, x + size - 3, y + size - 3, 0xFF20262E);
    }

    private static void field(GuiGraphics graphics, int x, int y, int w, int h) {
        fill(graphics, x, y, x + w, y + h, 0xFF080B0F);
        outline(graphics, x, y, w, h, 0xFF535D69);
    }

    private static void previewButton(GuiGraphics graphics, int x, int y, int w, int h, boolean primary) {
        int fillColor = primary ? 0xFF477FB7 : 0xFF2B323B;
        int borderColor = primary ? 0xFF8FC5FF : 0xFF626D7A;
        fill(graphics, x, y, x + w, y + h, fillColor);
        outline(graphics, x, y, w, h, borderColor);
    }

    /**
     * A half-open test: a box at x 10 with width 5 accepts x from 10 to 14, not 15.
     */
    private static boolean contains(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Null gives an empty string. A longer string keeps max - 3 characters plus "...", so for max
     * 3 or more the result never exceeds max characters.
     */
    private static String trim(String value, int max) {
        if (value == null) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Returning false keeps a single-player game running while the designer is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The static search text and page are already current at close, because each edit and each
     * setPage writes them.
     */
    @Override
    public void removed() {
        RecipeEditorLogic.onRemoved(this);
        RecipeIdEditBox.removed(this);
    }

    /**
     * Only the recipe id box and its mouse selection use drag events. Item drags need none,
     * because render follows the mouse and the release decides the drop.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (RecipeIdEditBox.mouseDragged(this, mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (RecipeIdMouseSelection.handleMouseDragged(this, mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * One grid entry: the stack with its name and id, plus lower-case copies computed once so each
     * keystroke's filter pass can compare them directly.
     */
    private static final class ItemEntry {
        final Object stack;
        final String name;
        final String id;
        final String nameLower;
        final String idLower;

        ItemEntry(Object stack, String name, String id) {
            this.stack = stack;
            this.name = name == null ? "Unknown item" : name;
            this.id = id == null ? "unknown:unknown" : id;
            this.nameLower = this.name.toLowerCase(Locale.ROOT);
            this.idLower = this.id.toLowerCase(Locale.ROOT);
        }
    }
}
