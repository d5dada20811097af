// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.EntityCapability.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** A capability looked up on an entity; it keeps the providers registered per entity type. */
public final class EntityCapability<T, C> {
    private final ResourceLocation name;
    /**
     * Nothing in this stub adds to this map, so getCapability always gives null; NeoForge fills it
     * through RegisterCapabilitiesEvent.registerEntity.
     */
    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new HashMap<>();

    private EntityCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new EntityCapability<>(name);
    }

    public ResourceLocation name() {
        return name;
    }

    /** The first non-null answer of the providers for the entity's type, or null. */
    public T getCapability(Entity entity, C context) {
        for (ICapabilityProvider<Entity, C, T> provider : providers.getOrDefault(entity.getType(), List.of())) {
            T found = provider.getCapability(entity, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "EntityCapability[" + name + "]";
    }
}
