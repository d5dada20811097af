/*
 * Gives code a setter for the stress array of Create's Train: callers cast a Train to this
 * interface and then call the setter.
 */
package com.rallarel.loconautics.mixin.create.train;

import com.simibubi.create.content.trains.entity.Train;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for {@code Train.stress}.
 */
@Mixin(value = Train.class, remap = false)
public interface TrainStressAccessor {
    @Accessor("stress")
    void loconautics$setStress(double[] stress);
}
