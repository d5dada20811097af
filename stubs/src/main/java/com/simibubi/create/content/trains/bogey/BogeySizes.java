// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeySizes.
package com.simibubi.create.content.trains.bogey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The registered bogey sizes, by id. */
public class BogeySizes {
    private static final Map<ResourceLocation, BogeySize> BOGEY_SIZES = new LinkedHashMap<>();
    public static final BogeySize SMALL = register(ResourceLocation.fromNamespaceAndPath("create", "small"), 6.5f / 16);
    public static final BogeySize LARGE = register(ResourceLocation.fromNamespaceAndPath("create", "large"), 12.5f / 16);

    public static BogeySize register(ResourceLocation id, float wheelRadius) {
        BogeySize size = new BogeySize(id, wheelRadius);
        BOGEY_SIZES.put(id, size);
        return size;
    }

    public static Map<ResourceLocation, BogeySize> all() {
        return Collections.unmodifiableMap(BOGEY_SIZES);
    }

    public record BogeySize(ResourceLocation id, float wheelRadius) {
    }
}
