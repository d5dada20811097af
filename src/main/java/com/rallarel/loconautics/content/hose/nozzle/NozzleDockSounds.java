/*
 * Plays the nozzle dock and undock sounds. docked() and undocked() each call layer three times
 * with one sound id, varying only volume and pitch. The loudest, low-pitched layer comes first,
 * and the quietest is pitched above 1. Each layer looks the event up in the registry on every
 * call, so a missing event logs three warnings per dock or undock.
 */
package com.rallarel.loconautics.content.hose.nozzle;

import com.rallarel.loconautics.LoconauticsConstants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Nozzle dock and undock sounds: simulated:block.docking_connector.dock/retract
 * each played in three layers at different volume and pitch. A missing sound
 * event is logged and skipped.
 */
public final class NozzleDockSounds {
    /**
     * These ids live in another mod's namespace; if that mod has not registered them, layer only
     * warns.
     */
    private static final ResourceLocation DOCK =
            ResourceLocation.fromNamespaceAndPath("simulated", "block.docking_connector.dock");
    private static final ResourceLocation UNDOCK =
            ResourceLocation.fromNamespaceAndPath("simulated", "block.docking_connector.retract");
    // Volume and pitch of each layer.
    private static final float DOCK_BODY_VOLUME = 0.32f, DOCK_BODY_PITCH = 0.62f;
    private static final float DOCK_GRIT_VOLUME = 0.20f, DOCK_GRIT_PITCH = 0.66f;
    private static final float DOCK_RING_VOLUME = 0.07f, DOCK_RING_PITCH = 1.70f;
    private static final float UNDOCK_BODY_VOLUME = 0.30f, UNDOCK_BODY_PITCH = 0.78f;
    private static final float UNDOCK_GRIT_VOLUME = 0.18f, UNDOCK_GRIT_PITCH = 0.83f;
    private static final float UNDOCK_RING_VOLUME = 0.06f, UNDOCK_RING_PITCH = 1.55f;

    private NozzleDockSounds() {}

    /**
     * All three layers are started in the same call at the same position, so their order changes
     * nothing audible.
     */
    public static void docked(Level level, BlockPos pos) {
        layer(level, pos, DOCK, DOCK_BODY_VOLUME, DOCK_BODY_PITCH);
        layer(level, pos, DOCK, DOCK_GRIT_VOLUME, DOCK_GRIT_PITCH);
        layer(level, pos, DOCK, DOCK_RING_VOLUME, DOCK_RING_PITCH);
    }

    public static void undocked(Level level, BlockPos pos) {
        layer(level, pos, UNDOCK, UNDOCK_BODY_VOLUME, UNDOCK_BODY_PITCH);
        layer(level, pos, UNDOCK, UNDOCK_GRIT_VOLUME, UNDOCK_GRIT_PITCH);
        layer(level, pos, UNDOCK, UNDOCK_RING_VOLUME, UNDOCK_RING_PITCH);
    }

    private static void layer(Level level, BlockPos pos, ResourceLocation id, float volume, float pitch) {
        // Looking up at call time rather than caching tolerates the event being absent without
        // failing class loading.
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(id).orElse(null);
        if (event == null) {
            LoconauticsConstants.LOGGER.warn("[nozzlesound] missing sound event {}", id);
            return;
        }
        // A null player means nobody is excluded from hearing the sound when it is played on the
        // server.
        level.playSound(null, pos, event, SoundSource.BLOCKS, volume, pitch);
    }
}
