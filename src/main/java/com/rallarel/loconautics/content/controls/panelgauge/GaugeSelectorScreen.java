/*
 * Drives a three-column picker for one panel gauge: background (36 variants), front (4) and needle
 * colour (8). Each column draws its icons through GaugeModelViewer, varying its own index while
 * holding the other two columns' current picks and the option bits fixed. The constructor's values
 * seed the columns and options through initialSelection and initialOptions. pushToViewer mirrors
 * the live picks into the large preview, and sendApply packs the metric, all three picks and the
 * options into one packet for the server. The metric is the one mutable choice: for a bound gauge
 * whose metric group has several members, a scroll input swaps it and resets the background
 * column, while an unbound gauge shows a bind hint instead.
 */
package com.rallarel.loconautics.content.controls.panelgauge;

import com.rallarel.loconautics.client.gui.gauge.GaugeModelViewer;
import com.rallarel.loconautics.client.gui.selector.GaugeCompatButton;
import com.rallarel.loconautics.client.gui.selector.PartModelViewer;
import com.rallarel.loconautics.client.gui.selector.PartSelectorScreen;
import com.rallarel.loconautics.client.gui.selector.SelectorPanel;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyleSet;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.network.packets.controls.LocomotiveGaugeSelectPacket;
import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The gauge selector UI with independent background, front and needle colour columns.
 */
public class GaugeSelectorScreen extends PartSelectorScreen {
    /**
     * Column indices passed to selected, setSelected and initialSelection; the entries in
     * columnSpecs are listed in this same order.
     */
    private static final int BACKGROUND = 0;
    private static final int FRONT = 1;
    private static final int NEEDLE = 2;

    private static final int BACKGROUND_VARIANTS = 36;
    private static final int FRONT_VARIANTS = 4;

    /**
     * Not final because the metric scroll input replaces it; sendApply sends whatever value it
     * holds at that moment.
     */
    private GaugeMetric metric;
    /**
     * When false, no metric input is built and only the bind hint label is added, which is also
     * why hasMetricBar is true for every unbound gauge.
     */
    private final boolean bound;
    private GaugeCompatButton compatButton;
    private final GaugeModelViewer viewer = new GaugeModelViewer();
    private final int initialBackground;
    private final int initialFront;
    private final int initialNeedleColor;
    private final int initialOptions;

    public GaugeSelectorScreen(PanelFrequencyMenu menu, Inventory inv, GaugeMetric metric, boolean bound,
                               int background, int front, int needleColor, int options) {
        super(menu, inv, "gauge_selector");
        this.metric = metric;
        this.bound = bound;
        this.initialBackground = background;
        this.initialFront = front;
        this.initialNeedleColor = needleColor;
        this.initialOptions = options;
    }

    @Override
    protected PartModelViewer viewer() {
        return viewer;
    }

    @Override
    protected List<ColumnSpec> columnSpecs() {
        return List.of(
                new ColumnSpec(SelectorPanel.TRIPLE_LEFT_STRIP_X, BACKGROUND_VARIANTS, "gui.loconautics.selector.background",
                        (g, i, cx, cy, c) -> GaugeModelViewer.renderGaugeIcon(g, state(), i, selected(FRONT), selected(NEEDLE),
                                selectedOptions(), cx, cy, c)),
                new ColumnSpec(SelectorPanel.TRIPLE_MID_STRIP_X, FRONT_VARIANTS, "gui.loconautics.selector.front",
                        (g, i, cx, cy, c) -> GaugeModelViewer.renderGaugeIcon(g, state(), selected(BACKGROUND), i, selected(NEEDLE),
                                selectedOptions(), cx, cy, c)),
                new ColumnSpec(SelectorPanel.TRIPLE_RIGHT_STRIP_X, 8, "gui.loconautics.selector.needle",
                        (g, i, cx, cy, c) -> GaugeModelViewer.renderGaugeIcon(g, state(), selected(BACKGROUND), selected(FRONT), i,
                                selectedOptions(), cx, cy, c))
        );
    }

    @Override
    protected boolean hasMetricBar() {
        // The bar is needed to hold either the bind hint or a real choice; a bound gauge whose
        // group has a single metric gets no bar at all.
        return !bound || GaugeMetric.valuesOf(metric.group()).length > 1;
    }

    @Override
    protected void addExtraControls() {
        // The button is keyed by hintId, so its key is tied to this gauge's dimension, panel
        // position and slot rather than shared by all gauges.
        compatButton = new GaugeCompatButton(guiLeft + 314 - 28, guiTop + 169, hintId());
        addRenderableWidget(compatButton);
        if (!bound) {
            int cx = guiLeft + SelectorPanel.METRIC_X + 4;
            int cy = guiTop + SelectorPanel.METRIC_Y + 5;
            Label hint = new Label(cx, cy, Component.empty()).withShadow();
            hint.text = Component.translatable("gui.loconautics.selector.bind");
            addRenderableWidget(hint);
            return;
        }
        GaugeMetric[] group = GaugeMetric.valuesOf(metric.group());
        if (group.length < 2) return; // nothing to choose, so show nothing rather than a dead control
        List<Component> options = new ArrayList<>();
        for (GaugeMetric m : group) options.add(Component.translatable("loconautics." + m.langKey()));
        int bx = guiLeft + SelectorPanel.METRIC_X;
        int by = guiTop + SelectorPanel.METRIC_Y;
        Label label = new Label(bx + 4, by + 5, Component.empty()).withShadow();
        SelectionScrollInput input = new SelectionScrollInput(bx, by, SelectorPanel.METRIC_W, 18);
        // Options are added in group order, so the scroll index maps straight to group[idx]; the
        // index is clamped, so idx 5 in a three-member group would pick group[2], and setState
        // opens on the current metric's position.
        input.forOptions(options)
                .titled(Component.translatable("gui.loconautics.selector.metric"))
                .writingTo(label)
                .calling(idx -> {
                    // Switching metric resets the background to that metric's default.
                    metric = group[Math.max(0, Math.min(group.length - 1, idx))];
                    setSelected(BACKGROUND, metric.defaultBackground());
                })
                .setState(indexOf(group, metric));
        addRenderableWidget(input);
        addRenderableWidget(label);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // After super so the tooltip draws on top.
        compatButton.renderTooltips(g, font, mouseX, mouseY);
    }

    /**
     * One id per gauge: dimension + panel position + slot.
     */
    private String hintId() {
        return "gauge_compat:" + Minecraft.getInstance().level.dimension().location() + ":" + panelPos.asLong() + ":" + slot.ordinal();
    }

    private static int indexOf(GaugeMetric[] group, GaugeMetric metric) {
        // Falls back to 0 when the metric is absent from the group, so the scroll input then
        // starts on the first entry.
        for (int i = 0; i < group.length; i++) if (group[i] == metric) return i;
        return 0;
    }

    @Override
    protected PanelStyleSet styleSet() {
        return PanelStyles.GAUGE;
    }

    @Override
    protected int optionX(PanelStyleSet set) {
        // The options column sits at x 7 whichever style set is passed in.
        return 7;
    }

    @Override
    protected int initialOptions() {
        return initialOptions;
    }

    @Override
    protected int initialSelection(int column) {
        // Any column that is neither BACKGROUND nor FRONT, so NEEDLE included, starts on the
        // initial needle colour.
        return switch (column) {
            case BACKGROUND -> initialBackground;
            case FRONT -> initialFront;
            default -> initialNeedleColor;
        };
    }

    @Override
    protected void pushToViewer() {
        // Copies all three picks and the option bits on each call, keeping the preview in step
        // with the column icons.
        viewer.setBackground(selected(BACKGROUND));
        viewer.setFront(selected(FRONT));
        viewer.setNeedleColor(selected(NEEDLE));
        viewer.setOptions(selectedOptions());
    }

    @Override
    protected void sendApply() {
        // The slot travels as its ordinal; the metric is the last one picked in the scroll input,
        // or the constructor's value if it was never changed.
        PacketDistributor.sendToServer(new LocomotiveGaugeSelectPacket(panelPos, slot.ordinal(),
                metric, selected(BACKGROUND), selected(FRONT), selected(NEEDLE), selectedOptions()));
    }
}
