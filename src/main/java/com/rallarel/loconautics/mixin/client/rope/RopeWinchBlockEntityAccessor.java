/*
 * Mixin accessor that exposes the clientAngle field of the winch block entity; remap is off
 * because the target class is not one of the game's own.
 */
package com.rallarel.loconautics.mixin.client.rope;

import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the angle the winch's coil is drawn at on the client, so the steel cable coil drawn over
 * it scrolls in step.
 */
@Mixin(value = RopeWinchBlockEntity.class, remap = false)
public interface RopeWinchBlockEntityAccessor {
    /**
     * Returns the field's LerpedFloat object itself, so reads follow its current value.
     */
    @Accessor("clientAngle")
    LerpedFloat loconautics$getClientAngle();
}
