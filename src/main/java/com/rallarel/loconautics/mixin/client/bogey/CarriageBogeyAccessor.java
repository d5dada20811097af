package com.rallarel.loconautics.mixin.client.bogey;

import com.simibubi.create.content.trains.entity.CarriageBogey;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for Create's CarriageBogey render state:
 *   - yaw: the bogey's yaw LerpedFloat.
 *   - pitch: the bogey's pitch LerpedFloat.
 *   - isLeading: whether this is the leading bogey.
 */
@Mixin(value = CarriageBogey.class, remap = false)
public interface CarriageBogeyAccessor {
    /**
     * Accessor names must match Create's CarriageBogey field names exactly, or the mixin fails
     * when applied.
     */
    @Accessor("yaw")
    LerpedFloat loconautics$getYaw();

    @Accessor("pitch")
    LerpedFloat loconautics$getPitch();

    @Accessor("isLeading")
    boolean loconautics$isLeading();
}
