// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Collects the layers drawn over the in-game GUI, in order: vanilla's first (they draw nothing here), then those added. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /**
     * Only the crosshair is preset here, while NeoForge starts with every vanilla GUI layer.
     */
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>(Map.of(VanillaGuiLayers.CROSSHAIR, (graphics, delta) -> {
    }));

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (layers.putIfAbsent(id, layer) != null) {
            throw new IllegalStateException("GUI layer " + id + " registered twice");
        }
    }

    /** Puts the layer right above another; above all when the other is not here. */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        if (!layers.containsKey(other) || layers.containsKey(id)) {
            registerAboveAll(id, layer);
            return;
        }
        Map<ResourceLocation, LayeredDraw.Layer> before = new LinkedHashMap<>(layers);
        layers.clear();
        before.forEach((key, value) -> {
            layers.put(key, value);
            if (key.equals(other)) {
                layers.put(id, layer);
            }
        });
    }

    public Map<ResourceLocation, LayeredDraw.Layer> getLayers() {
        return layers;
    }
}
