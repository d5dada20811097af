// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the sprite source types atlas definitions may name. */
public class RegisterSpriteSourceTypesEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, SpriteSourceType> types = new LinkedHashMap<>();

    public void register(ResourceLocation id, SpriteSourceType type) {
        if (types.putIfAbsent(id, type) != null) {
            throw new IllegalStateException("Duplicate sprite source type " + id);
        }
    }

    public Map<ResourceLocation, SpriteSourceType> getTypes() {
        return types;
    }
}
