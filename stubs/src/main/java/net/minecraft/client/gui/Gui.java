// Stand-in for Minecraft client: net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/** The in-game HUD. It keeps the held-item name timer; its layers draw nothing here. */
public class Gui {
    private final Minecraft minecraft;
    private int toolHighlightTimer;
    private ItemStack lastToolHighlight = ItemStack.EMPTY;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        renderSelectedItemName(graphics, 0);
    }

    private void renderSelectedItemName(GuiGraphics graphics, int yShift) {
    }
}
