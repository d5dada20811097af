/*
 * Builds the analog controller's frequency-binding screen on the shared bind-frequency base,
 * passing its texture and layout numbers to that base. After the base sets up its widgets, an
 * autofill icon button is added only when the controller's block is on a train. Clicking it sends
 * menu button 0 to the server, which handles the fill.
 */
package com.rallarel.loconautics.content.analogcontroller;

import com.rallarel.loconautics.content.frequency.BindFrequencyScreen;
import com.rallarel.loconautics.trainphysics.actors.TrainActorControls;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Analog controller frequency screen, plus an <em>autofill</em> button for a controller aboard a
 * train that asks the server (via a menu button click) to fill the controller's slots.
 */
public class AnalogControllerScreen extends BindFrequencyScreen<AnalogControllerBlockEntity, AnalogControllerMenu> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("loconautics", "textures/gui/frequency/frequency_bind_4.png");

    private static final String AUTOFILL_KEY = "gui.loconautics.analog_controller.autofill";

    // Autofill button position, relative to the screen's top-left corner.
    private static final int AUTOFILL_X = 179;
    private static final int AUTOFILL_Y = 32;

    public AnalogControllerScreen(AnalogControllerMenu container, Inventory inv, Component title) {
        super(container, inv, title, TEXTURE,
                214, 153,
                214, 153,
                19, 158, 119, 157,
                179);
    }

    @Override
    protected void init() {
        // The base init runs first so that leftPos and topPos are set before the button is placed
        // from them.
        super.init();

        AnalogControllerBlockEntity be = menu.contentHolder;
        // Without a block entity, or off a train, no button is added and the screen stays a plain
        // frequency screen.
        if (be == null || !TrainActorControls.onTrain(be.getLevel(), be.getBlockPos()))
            return;

        // Offsets are added to the screen's corner, so a leftPos of 100 puts the button at x 279.
        IconButton autofill = new IconButton(leftPos + AUTOFILL_X, topPos + AUTOFILL_Y, AllIcons.I_REFRESH);
        autofill.setToolTip(Component.translatable(AUTOFILL_KEY));
        autofill.getToolTip().add(Component.translatable(AUTOFILL_KEY + ".desc").withStyle(ChatFormatting.GRAY));
        // Button id 0 goes out with this menu's containerId, and the server-side menu decides what
        // it does.
        autofill.withCallback(() -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0));
        addRenderableWidget(autofill);
    }
}
