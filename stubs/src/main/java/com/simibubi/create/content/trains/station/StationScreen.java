// Stand-in for Create: com.simibubi.create.content.trains.station.StationScreen.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.ScrollInput;

import net.createmod.catnip.gui.ScreenOpener;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A station screen (name and trains): the station's name box, whose edited name goes to the server;
 * a new-train button while empty, which puts the station into assembly mode and opens its assembly
 * screen; while a train stands here, its name box, map colour scroller, schedule drop and
 * disassemble buttons.
 */
public class StationScreen extends AbstractStationScreen {
    private IconButton newTrainButton;
    private IconButton disassembleTrainButton;
    private IconButton dropScheduleButton;
    private EditBox trainNameBox;
    private EditBox nameBox;
    private ScrollInput colorTypeScroll;
    private int messedWithColors;

    public StationScreen(StationBlockEntity be, GlobalStation station) {
        super(be, station);
    }

    @Override
    protected void init() {
        setWindowSize(AllGuiTextures.STATION.getWidth(), AllGuiTextures.STATION.getHeight());
        super.init();
        int x = guiLeft;
        int y = guiTop;
        newTrainButton = new WideIconButton(x + 84, y + 65, AllGuiTextures.I_NEW_TRAIN);
        newTrainButton.withCallback(() -> {
            CatnipServices.NETWORK.sendToServer(new StationEditPacket(blockEntity.getBlockPos(), true));
            ScreenOpener.open(new AssemblyScreen(blockEntity, station));
        });
        addRenderableWidget(newTrainButton);
        // The disassemble and schedule-drop buttons get no callback, and tick never makes them
        // active, so clicking them does nothing here; in Create they disassemble the standing
        // train and drop its schedule.
        disassembleTrainButton = new WideIconButton(x + 94, y + 65, AllGuiTextures.I_ASSEMBLE_TRAIN);
        disassembleTrainButton.visible = disassembleTrainButton.active = false;
        addRenderableWidget(disassembleTrainButton);
        dropScheduleButton = new IconButton(x + 73, y + 65, AllGuiTextures.I_NEW_TRAIN);
        dropScheduleButton.visible = dropScheduleButton.active = false;
        addRenderableWidget(dropScheduleButton);
        // A scrolled colour is sent nowhere in this stub, while Create's scroller changes the
        // standing train's map colour.
        colorTypeScroll = new ScrollInput(x + 166, y + 17, 22, 14).withRange(0, 16);
        colorTypeScroll.visible = colorTypeScroll.active = false;
        addRenderableWidget(colorTypeScroll);
        // This box is never added as a widget, so it is neither drawn nor editable here; in Create
        // it renames the standing train.
        trainNameBox = new EditBox(font, x + 23, y + 47, 153, 10, Component.empty());
        trainNameBox.active = false;
        nameBox = new EditBox(font, x + 23, y + 4, 153, 10, Component.empty());
        nameBox.setBordered(false);
        nameBox.setMaxLength(25);
        nameBox.setValue(station == null ? "" : station.name);
        addRenderableWidget(nameBox);
    }

    /** The train controls follow the displayed train; the colour is written back to it. */
    @Override
    public void tick() {
        super.tick();
        Train train = displayedTrain.get();
        boolean present = train != null;
        newTrainButton.visible = newTrainButton.active = !present;
        disassembleTrainButton.visible = present;
        colorTypeScroll.visible = colorTypeScroll.active = present;
        if (train != null) {
            if (messedWithColors > 0)
                messedWithColors--;
            else
                colorTypeScroll.setState(train.mapColorIndex);
            if (!trainNameBox.isFocused())
                trainNameBox.setValue(train.name.getString());
        }
    }

    /** Enter in the station's name box sends the name and leaves the box. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && nameBox.isFocused()) {
            syncStationName();
            setFocused(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Leaving the screen sends the station's name, if it was edited. */
    @Override
    public void removed() {
        super.removed();
        if (nameBox != null)
            syncStationName();
    }

    /** An edited station name goes to the server through the station edit packet. */
    private void syncStationName() {
        String name = nameBox.getValue();
        if (station == null || name.isBlank() || name.equals(station.name))
            return;
        CatnipServices.NETWORK.sendToServer(StationEditPacket.configure(blockEntity.getBlockPos(), name));
    }

    /** The header names the station, or the train standing there. */
    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        Train train = displayedTrain.get();
        Component header = train == null ? Component.literal(station == null ? "" : station.name) : train.name;
        graphics.drawString(font, header, guiLeft + 86, guiTop + 4, 0x442000, false);
    }
}
