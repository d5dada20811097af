/*
 * Describes one kind of hose and keeps a static registry of kinds keyed by id. register stores a
 * type and returns it, and get falls back to DEFAULT for unknown ids. The default type's maxLength
 * is taken from server config once that config is loaded.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public record HoseType(
        ResourceLocation id,
        int maxLength,
        int bufferSize,
        float spillParticleRate,
        ResourceLocation strandTexture,
        float reelTierSpeedMultiplier,
        float maxRopeStretchAllowed,
        float snapStretchPercent
) {
    /**
     * Concurrent map, so lookups and registrations may come from different threads; registering an
     * id again replaces the earlier type.
     */
    private static final Map<ResourceLocation, HoseType> REGISTRY = new ConcurrentHashMap<>();

    /**
     * Server config wins for the default type's length once the server spec is loaded; otherwise the
     * registered baseline stands.
     */
    public int maxLength() {
        // Identity check: only the DEFAULT instance itself reads the config, not another record
        // with equal fields.
        if (this == DEFAULT && LoconauticsConfig.SERVER_SPEC.isLoaded()) {
            return LoconauticsConfig.HOSE_MAX_LENGTH.get();
        }
        return maxLength;
    }

    public static final HoseType DEFAULT = register(new HoseType(
            LoconauticsConstants.id("default"),
            28,
            1000,
            2, // spill particle rate
            LoconauticsConstants.id("block/hose/hose"),
            1.0f, // reelTierSpeedMultiplier
            25f, // maxRopeStretchAllowed
            50f  // snapStretchPercent
    ));

    public static HoseType register(HoseType type) {
        REGISTRY.put(type.id(), type);
        return type;
    }

    public static HoseType get(ResourceLocation id) {
        return REGISTRY.getOrDefault(id, DEFAULT);
    }
}
