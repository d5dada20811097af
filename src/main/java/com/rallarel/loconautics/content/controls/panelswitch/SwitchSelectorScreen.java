/*
 * Client screen for restyling a placed switch, built on the shared body-and-color selector. The
 * constructor seeds the selector with the part's current body, knob color, style and options. The
 * overrides supply what is specific to the switch: the tooltip key for the color picker, the style
 * set whose options can be toggled, icons drawn by the switch model viewer, and the packet that
 * sends the chosen values. Nothing changes on the part itself here; the result travels only
 * through the packet built in applyPacket.
 */
package com.rallarel.loconautics.content.controls.panelswitch;

import com.rallarel.loconautics.client.gui.selector.BodyColorSelectorScreen;
import com.rallarel.loconautics.client.gui.selector.SwitchModelViewer;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyleSet;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.network.packets.controls.selector.SwitchSelectorApplyPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;

/**
 * Transmission Switch 의 셀렉터 화면. 본체, 레버 색, 스타일과 옵션을 고른다.
 */
public class SwitchSelectorScreen extends BodyColorSelectorScreen {

    public SwitchSelectorScreen(PanelFrequencyMenu menu, Inventory inventory, SwitchPart part) {
        super(menu, inventory, "switch_selector", new SwitchModelViewer(),
                part.body(), part.knobColor(), part.style(), part.options());
    }

    @Override
    protected String colorTooltipKey() {
        return "gui.loconautics.selector.knob";
    }

    @Override
    protected PanelStyleSet styleSet() {
        return PanelStyles.SWITCH;
    }

    @Override
    protected void drawIcon(GuiGraphics g, int body, int color, int style, int options, int x, int y, int size) {
        SwitchModelViewer.renderSwitchIcon(g, state(), body, color, style, options, x, y, size);
    }

    @Override
    protected CustomPacketPayload applyPacket(int body, int color, int style, int options) {
        // The packet names the target part by the panel position and the slot's ordinal, and
        // carries the four chosen appearance values in the same order the selector passes them.
        return new SwitchSelectorApplyPacket(panelPos, slot.ordinal(), body, color, style, options);
    }
}
