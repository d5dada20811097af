/*
 * Lets the player pick a body and a colour for a panel control, with a live preview, and sends the
 * choice to the server. The base screen builds two columns from columnSpecs and seeds them from
 * initialSelection, initialStyle and initialOptions. pushToViewer copies the current selections,
 * style and options onto the viewer, and sendApply sends them. Subclasses fill in the colour
 * tooltip, the slot art and the packet.
 */
package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Body-and-colour chooser shared by the panel button and lever screens: column 0 picks the body,
 * column 1 the colour. Subclasses supply the slot art, the colour column's tooltip, and the apply
 * packet.
 */
public abstract class BodyColorSelectorScreen extends PartSelectorScreen {

    /**
     * Column indices, matching the order of the list returned by columnSpecs.
     */
    private static final int BODY = 0;
    private static final int COLOR = 1;

    private final BodyColorModelViewer viewer;
    private final int initialBody;
    private final int initialColor;
    private final int initialStyle;
    private final int initialOptions;

    protected BodyColorSelectorScreen(PanelFrequencyMenu menu, Inventory inventory, String titleKey,
                                      BodyColorModelViewer viewer,
                                      int body, int color, int style, int options) {
        super(menu, inventory, titleKey);
        // Held for the screen's life and returned by viewer(), so pushToViewer updates the same
        // instance the base screen uses.
        this.viewer = viewer;
        this.initialBody = body;
        this.initialColor = color;
        this.initialStyle = style;
        this.initialOptions = options;
    }

    /** Tooltip key for the colour column. */
    protected abstract String colorTooltipKey();

    /** Slot art for a body/colour combination. */
    protected abstract void drawIcon(GuiGraphics g, int body, int color,
                                     int style, int options, int cx, int cy, int box);

    /** The packet carrying the chosen body, colour, style and options. */
    protected abstract CustomPacketPayload applyPacket(int body, int color, int style, int options);

    @Override
    protected boolean supportsInvert() {
        return true;
    }

    @Override
    protected PartModelViewer viewer() {
        return viewer;
    }

    @Override
    protected List<ColumnSpec> columnSpecs() {
        // Each column's slot art takes the other column's current selection, so body slots appear
        // in the chosen colour and colour slots appear on the chosen body, both with the current
        // style and options.
        return List.of(
            new ColumnSpec(SelectorPanel.LEFT_STRIP_X, 4, "gui.loconautics.selector.body",
                (g, slot, cx, cy, box) -> drawIcon(g, slot, selected(COLOR),
                    selectedStyle(), selectedOptions(), cx, cy, box)),
            new ColumnSpec(SelectorPanel.RIGHT_STRIP_X, 35, colorTooltipKey(),
                (g, slot, cx, cy, box) -> drawIcon(g, selected(BODY), slot,
                    selectedStyle(), selectedOptions(), cx, cy, box)));
    }

    @Override
    protected int initialStyle() {
        return initialStyle;
    }

    @Override
    protected int initialOptions() {
        return initialOptions;
    }

    @Override
    protected int initialSelection(int column) {
        // Any column other than BODY is treated as the colour column.
        return column == BODY ? initialBody : initialColor;
    }

    @Override
    protected void pushToViewer() {
        viewer.setBody(selected(BODY));
        viewer.setColor(selected(COLOR));
        viewer.setStyle(selectedStyle());
        viewer.setOptions(selectedOptions());
    }

    @Override
    protected void sendApply() {
        // The packet carries rawOptions() where the preview and slot art use selectedOptions().
        PacketDistributor.sendToServer(applyPacket(selected(BODY), selected(COLOR),
            selectedStyle(), rawOptions()));
    }
}
