// Stand-in for Minecraft client: net.minecraft.client.gui.components.OptionsList.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.network.chat.Component;

/** A scrolling list of option rows; each row holds its own widgets. */
public class OptionsList extends AbstractWidget implements ContainerEventHandler {
    private final List<ContainerEventHandler> children = new ArrayList<>();

    public OptionsList(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    @Override
    public List<ContainerEventHandler> children() {
        return children;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
