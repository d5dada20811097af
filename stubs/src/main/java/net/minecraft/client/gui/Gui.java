// Stand-in for Minecraft client: net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The in-game HUD: it draws its layers in order, the game's own among the mods' (a listener may skip
 * one), and keeps the held-item name timer; the game's own layers draw nothing here.
 */
public class Gui {
    private final Minecraft minecraft;
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
    private int toolHighlightTimer;
    private ItemStack lastToolHighlight = ItemStack.EMPTY;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The client start hands over the layers, the game's and those the mods registered. */
    public void setLayers(Map<ResourceLocation, LayeredDraw.Layer> layers) {
        this.layers.clear();
        this.layers.putAll(layers);
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        layers.forEach((id, layer) -> {
            // Only the Pre event goes out for each layer here; NeoForge also posts
            // RenderGuiLayerEvent.Post after a layer it draws.
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(id)).isCanceled()) {
                layer.render(graphics, deltaTracker);
            }
        });
        renderSelectedItemName(graphics, 0);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    /**
     * An empty body, so the held item's name is never drawn here; the game draws it above the
     * hotbar while its highlight timer runs.
     */
    private void renderSelectedItemName(GuiGraphics graphics, int yShift) {
    }
}
