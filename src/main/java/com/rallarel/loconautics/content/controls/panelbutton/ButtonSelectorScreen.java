/*
 * Client screen for picking a panel button's body, cap colour, style and options, built on
 * BodyColorSelectorScreen over a PanelFrequencyMenu. It starts from the part's current values,
 * draws previews through ButtonModelViewer, and supplies the ButtonSelectorApplyPacket the base
 * screen uses to apply a choice.
 */
package com.rallarel.loconautics.content.controls.panelbutton;

import com.rallarel.loconautics.client.gui.selector.BodyColorSelectorScreen;
import com.rallarel.loconautics.client.gui.selector.ButtonModelViewer;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyleSet;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.network.packets.controls.selector.ButtonSelectorApplyPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;

/** Body, cap colour and style picker for a panel button - {@link BodyColorSelectorScreen} with the button's model wired in. */
public class ButtonSelectorScreen extends BodyColorSelectorScreen {

    /**
     * The initial selection comes from the part's stored appearance, so the screen opens on what
     * the panel currently shows.
     */
    public ButtonSelectorScreen(PanelFrequencyMenu menu, Inventory playerInventory, ButtonPart part) {
        super(menu, playerInventory, "button_selector", new ButtonModelViewer(),
                part.body(), part.capColor(), part.style(), part.options());
    }

    @Override
    protected String colorTooltipKey() {
        return "gui.loconautics.selector.cap";
    }

    @Override
    protected PanelStyleSet styleSet() {
        // This is the same style set that ButtonPart uses to read and resolve style and options,
        // so choices here match what the part accepts.
        return PanelStyles.BUTTON;
    }

    @Override
    protected void drawIcon(GuiGraphics g, int body, int color, int style, int options, int cx, int cy, int box) {
        ButtonModelViewer.renderButtonIcon(g, this.state(), body, color, style, options, cx, cy, box);
    }

    @Override
    protected CustomPacketPayload applyPacket(int body, int color, int style, int options) {
        // The slot travels as its enum ordinal together with the panel position, so the receiving
        // side must map it back using the same PanelSlot order.
        return new ButtonSelectorApplyPacket(this.panelPos, this.slot.ordinal(), body, color, style, options);
    }
}
