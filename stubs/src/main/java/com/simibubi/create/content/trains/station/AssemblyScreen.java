// Stand-in for Create: com.simibubi.create.content.trains.station.AssemblyScreen.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.widget.IconButton;

import net.createmod.catnip.platform.CatnipServices;

/** A station screen (train assembly): a button to leave assembly mode and one to assemble. */
public class AssemblyScreen extends AbstractStationScreen {
    private IconButton quitAssembly;
    private IconButton toggleAssemblyButton;

    public AssemblyScreen(StationBlockEntity be, GlobalStation station) {
        super(be, station);
    }

    @Override
    protected void init() {
        setWindowSize(AllGuiTextures.STATION_ASSEMBLING.getWidth(), AllGuiTextures.STATION_ASSEMBLING.getHeight());
        super.init();
        int x = guiLeft;
        int y = guiTop + AllGuiTextures.STATION_ASSEMBLING.getHeight() - 24;
        quitAssembly = new IconButton(x + 73, y, AllGuiTextures.I_NEW_TRAIN);
        quitAssembly.withCallback(() -> CatnipServices.NETWORK.sendToServer(new StationEditPacket(blockEntity.getBlockPos(), false)));
        addRenderableWidget(quitAssembly);
        toggleAssemblyButton = new WideIconButton(x + 94, y, AllGuiTextures.I_ASSEMBLE_TRAIN);
        toggleAssemblyButton.withCallback(() -> CatnipServices.NETWORK.sendToServer(StationEditPacket.tryAssemble(blockEntity.getBlockPos())));
        addRenderableWidget(toggleAssemblyButton);
    }

    /** Assembly is possible while the station has bogeys on its line. */
    @Override
    public void tick() {
        super.tick();
        toggleAssemblyButton.active = blockEntity.bogeyCount > 0;
    }
}
