package com.rallarel.loconautics.mixin.sable.swivel;

import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Read (and tear down) the rotary constraint handle a swivel bearing creates when it joins two
 * physics plots.
 */
@Mixin(value = SwivelBearingBlockEntity.class, remap = false)
public interface SwivelBearingAccessor {

    /**
     * Reads the bearing's private constraint handle; callers check it for null and validity before
     * use.
     */
    @Accessor("handle")
    RotaryConstraintHandle loconautics$getHandle();

    /**
     * Calls the bearing's own removeHandle.
     */
    @Invoker("removeHandle")
    void loconautics$removeHandle();

    /**
     * Calls the bearing's own destroyPlate.
     */
    @Invoker("destroyPlate")
    void loconautics$destroyPlate();
}
