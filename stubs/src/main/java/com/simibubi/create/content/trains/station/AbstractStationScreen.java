// Stand-in for Create: com.simibubi.create.content.trains.station.AbstractStationScreen.
package com.simibubi.create.content.trains.station;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A screen of a station block. */
public abstract class AbstractStationScreen extends AbstractSimiScreen {
    protected StationBlockEntity blockEntity;
    protected GlobalStation station;

    public AbstractStationScreen(StationBlockEntity be, GlobalStation station) {
        super(Component.translatable("create.station.title"));
        this.blockEntity = be;
        this.station = station;
    }

    /** The window art is drawn by a client; nothing is drawn here. */
    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}
