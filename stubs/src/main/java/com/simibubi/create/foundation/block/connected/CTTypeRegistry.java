// Stand-in for Create: com.simibubi.create.foundation.block.connected.CTTypeRegistry.
package com.simibubi.create.foundation.block.connected;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Connected-texture layouts by id. */
public class CTTypeRegistry {
    private static final Map<ResourceLocation, CTType> TYPES = new HashMap<>();

    public static void register(CTType type) {
        ResourceLocation id = type.getId();
        if (TYPES.containsKey(id))
            throw new IllegalArgumentException("Tried to override CTType registration for id '" + id + "'");
        TYPES.put(id, type);
    }

}
