// Stand-in for Create: com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen.
package com.simibubi.create.foundation.gui.menu;

import java.util.List;

import com.simibubi.create.foundation.gui.AllGuiTextures;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A container screen sized by setWindowSize, with the player inventory drawn where asked. */
public abstract class AbstractSimiContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    public AbstractSimiContainerScreen(T container, Inventory inv, Component title) {
        super(container, inv, title);
    }

    protected void setWindowSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * Only the background is drawn here, while Create also writes the inventory title on it.
     */
    protected void renderPlayerInventory(GuiGraphics graphics, int x, int y) {
        AllGuiTextures.PLAYER_INVENTORY.render(graphics, x, y);
    }

    /** Screen areas outside the main window that other overlays must avoid. */
    public List<Rect2i> getExtraAreas() {
        return List.of();
    }
}
