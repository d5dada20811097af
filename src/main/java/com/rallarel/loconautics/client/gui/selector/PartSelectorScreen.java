/*
 * Base screen for configuring a panel part. It lays out a fixed-size window holding a model
 * viewer, selectable columns built from subclass ColumnSpecs, optional style arrows, dots and
 * option buttons, a label bar, an optional invert toggle and the player inventory. Subclasses
 * supply the viewer, columns and initial selections. pushToViewer runs on every background render
 * so the preview follows the current choices, while sendApply runs only on close and only when the
 * menu had a part. Inversion, by contrast, goes to the server at once on each toggle. Clicks go to
 * the label bar, reset button, style dots, viewer and columns in turn, then to the superclass.
 */
package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.client.gui.gauge.GaugePartColumn;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.PanelPartLayout;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyleSet;
import com.rallarel.loconautics.network.packets.controls.selector.PanelInvertPacket;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public abstract class PartSelectorScreen extends AbstractSimiContainerScreen<PanelFrequencyMenu> {

    protected final BlockPos panelPos;
    protected final PanelSlot slot;
    protected SelectorLabelBar labelBar;

    /**
     * True when the menu holds a part. Unbound screens use BlockPos.ZERO and the first PanelSlot,
     * and never call sendApply.
     */
    private final boolean bound;
    private final String titleKey;

    /**
     * specs and columns are built together in init and share indices; both stay null until then.
     */
    private List<ColumnSpec> specs;
    private GaugePartColumn[] columns;
    private boolean inverted;
    private int style;
    private IconButton invertButton;

    public record ColumnSpec(int stripX, int count, String tooltipKey, GaugePartColumn.SlotRenderer renderer) {
    }
    private final List<IconButton> optionButtons = new ArrayList<>();
    private int options;
    /**
     * The inventory rectangle reported through getExtraAreas. It stays empty until init sets it.
     */
    private Rect2i inventoryArea = new Rect2i(0, 0, 0, 0);

    /**
     * Copies of leftPos and topPos, taken in init after super.init has placed the window.
     */
    protected int guiLeft;
    protected int guiTop;

    protected PartSelectorScreen(PanelFrequencyMenu menu, Inventory inventory, String titleKey) {
        super(menu, inventory, Component.translatable("gui.loconautics." + titleKey));
        this.bound = menu.part() != null;
        this.panelPos = bound ? menu.panelPos() : BlockPos.ZERO;
        this.slot = bound ? menu.slot() : PanelSlot.values()[0];
        this.titleKey = titleKey;
    }

    protected abstract PartModelViewer viewer();

    protected BlockState state() {
        return BoilerBlocks.LOCOMOTIVE_GAUGE.get().defaultBlockState();
    }

    protected abstract List<ColumnSpec> columnSpecs();

    protected abstract int initialSelection(int column);

    protected abstract void pushToViewer();

    protected abstract void sendApply();

    protected boolean supportsInvert() {
        return false;
    }

    protected @Nullable PanelStyleSet styleSet() {
        return null;
    }

    protected int initialStyle() {
        return 0;
    }

    protected final int selectedStyle() {
        return style;
    }

    protected int initialOptions() {
        return 0;
    }

    /**
     * With a style set, the stored options are passed through effectiveOptions for the current
     * style; rawOptions returns them unchanged.
     */
    protected final int selectedOptions() {
        PanelStyleSet set = styleSet();
        return set == null ? options : set.effectiveOptions(options, style);
    }

    protected final int rawOptions() {
        return options;
    }

    /**
     * Only valid after init has built the columns.
     */
    protected final int selected(int column) {
        return columns[column].selected();
    }

    protected void addExtraControls() {
    }

    protected int optionX(PanelStyleSet set) {
        return SelectorPanel.OPTION_X;
    }

    protected boolean hasMetricBar() {
        return false;
    }

    /**
     * Ignored before init, so subclasses can call it early without failing.
     */
    protected final void setSelected(int column, int index) {
        if (columns != null)
            columns[column].setSelected(index);
    }

    @Override
    protected void init() {
        // The window size must be set before super.init, which positions the window from it.
        setWindowSize(339, 305);
        super.init();
        menu.slotsActive = true;
        optionButtons.clear();
        guiLeft = leftPos;
        guiTop = topPos;
        inventoryArea = new Rect2i(leftPos + PanelPartLayout.INV_X, topPos + PanelPartLayout.INV_Y, 176, 108);

        // The viewer state, style and options are read again from their initial values on every
        // init.
        viewer().setState(state());
        style = initialStyle();
        options = initialOptions();

        specs = columnSpecs();
        columns = new GaugePartColumn[specs.size()];
        for (int i = 0; i < specs.size(); i++) {
            ColumnSpec spec = specs.get(i);
            columns[i] = SelectorPanel.column(guiLeft, guiTop, spec.stripX(), spec.count(), spec.renderer());
            columns[i].setSelected(initialSelection(i));
        }

        IconButton confirm = new SelectorSpriteButton(guiLeft + SelectorPanel.CONFIRM_X, guiTop + SelectorPanel.CONFIRM_Y, AllIcons.I_CONFIRM);
        // Confirming closes the screen, and onClose then applies the selection.
        confirm.withCallback(this::onClose);
        confirm.setToolTip(Component.translatable("gui.loconautics." + titleKey + ".done"));
        addRenderableWidget(confirm);

        PanelStyleSet set = styleSet();
        if (set != null)
            addStyleControls(set);

        labelBar = new SelectorLabelBar(font, this::setFocused, panelPos, slot, guiLeft, guiTop);
        addRenderableWidget(labelBar.createBox());

        addExtraControls();

        if (supportsInvert()) {
            // Read from the client-side block entity. It is false when there is no level or the
            // block entity is not a panel.
            inverted = Minecraft.getInstance().level != null
                    && Minecraft.getInstance().level.getBlockEntity(panelPos) instanceof PanelBlockEntity panelBE
                    && panelBE.isInverted(slot);
            invertButton = new SelectorSpriteButton(guiLeft + SelectorPanel.INVERT_X, guiTop + SelectorPanel.INVERT_Y, AllIcons.I_FLIP);
            invertButton.withCallback(this::toggleInvert);
            addRenderableWidget(invertButton);
            refreshInvertButton();
        }
    }

    private void addStyleControls(PanelStyleSet set) {
        // The arrows appear only with more than one style, while option buttons are always added.
        if (set.count() > 1) {
            IconButton previous = new SelectorArrowButton(guiLeft + SelectorPanel.STYLE_PREV_X, guiTop + SelectorPanel.STYLE_ARROW_Y, false);
            previous.withCallback(() -> stepStyle(-1));
            previous.setToolTip(Component.translatable("gui.loconautics.selector.style.previous"));
            addRenderableWidget(previous);

            IconButton next = new SelectorArrowButton(guiLeft + SelectorPanel.STYLE_NEXT_X, guiTop + SelectorPanel.STYLE_ARROW_Y, true);
            next.withCallback(() -> stepStyle(1));
            next.setToolTip(Component.translatable("gui.loconautics.selector.style.next"));
            addRenderableWidget(next);
        }

        // The option buttons read and write the options field through these lambdas and are kept
        // in optionButtons so render can hide them.
        SelectorOptionButtons.add(set, guiLeft + optionX(set), guiTop + SelectorPanel.OPTION_Y,
                () -> options, value -> options = value, button -> {
                    optionButtons.add(button);
                    addRenderableWidget(button);
                });
    }

    private void stepStyle(int direction) {
        // floorMod wraps in both directions; with 3 styles, stepping -1 from style 0 gives 2.
        style = Math.floorMod(style + direction, styleSet().count());
    }

    private void toggleInvert() {
        inverted = !inverted;
        // Sent immediately, unlike the other choices, which go out only on close.
        PacketDistributor.sendToServer(new PanelInvertPacket(panelPos, slot.ordinal(), inverted));
        refreshInvertButton();
    }

    private void refreshInvertButton() {
        invertButton.green = inverted;
    }

    private void renderStyleDots(GuiGraphics g, int mouseX, int mouseY) {
        PanelStyleSet set = styleSet();
        // Dots are drawn only with two or more styles, and styleDotUnder uses the same rule, so a
        // single style can never be clicked or scrolled.
        if (set == null || set.count() < 2)
            return;
        int hovered = SelectorPanel.styleDotAt(guiLeft, guiTop, set.count(), mouseX, mouseY);
        SelectorPanel.renderStyleDots(g, guiLeft, guiTop, set.count(), style, hovered);
        if (hovered < 0)
            return;
        g.renderComponentTooltip(font, List.of(Component.translatable("gui.loconautics.selector.style"),
                Component.translatable(set.langKey(hovered)).withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
    }

    private int styleDotUnder(double mouseX, double mouseY) {
        PanelStyleSet set = styleSet();
        if (set == null || set.count() < 2)
            return -1;
        return SelectorPanel.styleDotAt(guiLeft, guiTop, set.count(), mouseX, mouseY);
    }

    private void renderInvertTooltip(GuiGraphics g, int mouseX, int mouseY) {
        if (invertButton == null || !invertButton.isMouseOver(mouseX, mouseY))
            return;
        g.renderComponentTooltip(font, List.of(Component.translatable("gui.loconautics.selector.invert"),
                Component.translatable(inverted ? "gui.loconautics.selector.invert.on"
                        : "gui.loconautics.selector.invert.off")
                        .withStyle(inverted ? ChatFormatting.GREEN : ChatFormatting.GRAY)),
                mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
        SelectorPanel.blitPanel(g, guiLeft, guiTop);

        // The signal row shows only for menus with a frequency. Its label is centred by adding
        // (SIGNAL_TEXT_W − text width) / 2; for example, a width of 60 and text of 40 gives an
        // offset of 10.
        if (menu.hasFrequency()) {
            SelectorPanel.blitSignalRow(g, guiLeft, guiTop);
            Component signal = menu.rowLabels[0];
            g.drawString(font, signal,
                    guiLeft + SelectorPanel.SIGNAL_TEXT_X + (SelectorPanel.SIGNAL_TEXT_W - font.width(signal)) / 2,
                    guiTop + SelectorPanel.SIGNAL_TEXT_Y, SelectorPanel.SIGNAL_TEXT_COLOR, true);
        }

        if (hasMetricBar())
            SelectorPanel.blitMetricRow(g, guiLeft, guiTop);

        for (ColumnSpec spec : specs)
            SelectorPanel.blitStrip(g, guiLeft, guiTop, spec.stripX());

        // Runs every frame before the viewer draws, so the preview always shows the current column
        // selections.
        pushToViewer();
        SelectorPanel.renderViewer(g, viewer(), guiLeft, guiTop);

        for (GaugePartColumn column : columns)
            column.render(g);

        renderPlayerInventory(g, guiLeft + PanelPartLayout.INV_X, guiTop + PanelPartLayout.INV_Y);
    }

    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        PanelStyleSet set = styleSet();
        boolean optionsShown = set == null || set.hasOptions(style);
        // Visibility is set before super.render draws the widgets, hiding the option buttons for a
        // style whose set reports no options.
        optionButtons.forEach(button -> button.visible = optionsShown);

        super.render(g, mouseX, mouseY, partialTick);
        SelectorPanel.renderViewerOverlay(g, font, viewer(), guiLeft, guiTop);
        g.pose().pushPose();
        // Lifts the dots and tooltips to depth 800 so they draw over the widgets and viewer
        // rendered before them.
        g.pose().translate(0, 0, 800);
        renderStyleDots(g, mouseX, mouseY);
        for (int i = 0; i < columns.length; i++)
            SelectorPanel.renderColumnTooltip(g, font, columns[i], specs.get(i).tooltipKey(), mouseX, mouseY);
        renderInvertTooltip(g, mouseX, mouseY);
        labelBar.render(g, mouseX, mouseY);
        g.pose().popPose();
    }

    @Override
    public List<Rect2i> getExtraAreas() {
        return List.of(inventoryArea);
    }

    @Override
    public void onClose() {
        // Applies only when the menu had a part and init has run, but the label bar is saved in
        // either case.
        if (bound && columns != null)
            sendApply();
        if (labelBar != null)
            labelBar.save();
        super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The label bar sees keys first, so keys it consumes while typing never reach the
        // superclass's key handling.
        if (labelBar.keyPressed(keyCode))
            return true;
        if (labelBar.typing(keyCode, scanCode, modifiers))
            return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (labelBar.mouseClicked(mouseX, mouseY, button))
            return true;
        if (SelectorPanel.clickedReset(viewer(), guiLeft, guiTop, mouseX, mouseY, button))
            return true;
        int dot = styleDotUnder(mouseX, mouseY);
        // Only a left click selects a dot; any other button falls through to the viewer and
        // columns.
        if (dot >= 0 && button == 0) {
            style = dot;
            return true;
        }
        if (viewer().mouseClicked(mouseX, mouseY, button))
            return true;
        for (GaugePartColumn column : columns) {
            if (column.mouseClicked(mouseX, mouseY, button))
                return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (viewer().mouseDragged(mouseX, mouseY, button, dragX, dragY))
            return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (viewer().mouseReleased(mouseX, mouseY, button))
            return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (styleDotUnder(mouseX, mouseY) >= 0 && scrollY != 0) {
            // Scrolling up moves to the previous style and scrolling down to the next, wrapping at
            // either end.
            style = Math.floorMod(style + (scrollY > 0 ? -1 : 1), styleSet().count());
            return true;
        }
        // The viewer's zoom takes the scroll before the columns do when the pointer is over both.
        if (viewer().mouseScrolled(mouseX, mouseY, scrollY))
            return true;
        for (GaugePartColumn column : columns) {
            if (column.mouseScrolled(mouseX, mouseY, scrollY))
                return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
