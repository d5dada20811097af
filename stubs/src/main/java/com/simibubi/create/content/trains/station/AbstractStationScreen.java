// Stand-in for Create: com.simibubi.create.content.trains.station.AbstractStationScreen.
package com.simibubi.create.content.trains.station;

import java.lang.ref.WeakReference;

import com.simibubi.create.content.trains.entity.Train;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A screen of a station block: it follows the train about to arrive at the station. */
public abstract class AbstractStationScreen extends AbstractSimiScreen {
    protected StationBlockEntity blockEntity;
    protected GlobalStation station;
    protected WeakReference<Train> displayedTrain = new WeakReference<>(null);

    public AbstractStationScreen(StationBlockEntity be, GlobalStation station) {
        super(Component.translatable("create.station.title"));
        this.blockEntity = be;
        this.station = station;
    }

    /** Shows the imminent train, or none once it is gone. */
    @Override
    public void tick() {
        super.tick();
        Train imminent = getImminent();
        if (imminent != displayedTrain.get())
            displayedTrain = new WeakReference<>(imminent);
    }

    /** The train heading for or standing at the station, or null. */
    protected Train getImminent() {
        return station == null ? null : station.nearestTrain.get();
    }

    /** The window art is drawn by a client; nothing is drawn here. */
    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}
