/*
 * Gives the shared body and color selector its lever bindings. It starts from the part's current
 * body, knob color, style and options. It uses the lever style set and the lever icon renderer. It
 * wraps the chosen values in a LeverSelectorApplyPacket that names the panel position and the slot
 * ordinal.
 */
package com.rallarel.loconautics.content.controls.panellever;

import com.rallarel.loconautics.client.gui.selector.BodyColorSelectorScreen;
import com.rallarel.loconautics.client.gui.selector.LeverModelViewer;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyleSet;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.network.packets.controls.selector.LeverSelectorApplyPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;

/// Client GUI for a lever's body, knob color, style and options. Changes are
/// sent as a [LeverSelectorApplyPacket].
/// See [BodyColorSelectorScreen] for the layout/controls.
public class LeverSelectorScreen extends BodyColorSelectorScreen {

    public LeverSelectorScreen(PanelFrequencyMenu menu, Inventory inventory, LeverPart part) {
        // The knob color is passed as the base screen's generic color, which is why the color
        // tooltip key below names the knob.
        super(menu, inventory, "lever_selector", new LeverModelViewer(),
                part.body(), part.knobColor(), part.style(), part.options());
    }

    @Override protected String colorTooltipKey() {
        return "gui.loconautics.selector.knob";
    }

    @Override protected PanelStyleSet styleSet() {
        return PanelStyles.LEVER;
    }

    @Override protected void drawIcon(GuiGraphics g, int body, int color, int style, int options, int cx, int cy, int box) {
        // The viewer's static icon renderer draws each choice with the screen's block state, so
        // the icons match the model being edited.
        LeverModelViewer.renderLeverIcon(g, state(), body, color, style, options, cx, cy, box);
    }

    @Override
    protected CustomPacketPayload applyPacket(int body, int color, int style, int options) {
        // The slot is sent by its ordinal, as LeverHoldInteraction does for LeverSetPacket, so
        // both packets name the slot the same way.
        return new LeverSelectorApplyPacket(panelPos, slot.ordinal(), body, color, style, options);
    }
}
