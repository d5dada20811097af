/*
 * Exposes the private virtualAnimation field of Create's bogey block entity to outside code
 * through an accessor found by its literal name.
 */
package com.rallarel.loconautics.mixin.create.bogey;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = AbstractBogeyBlockEntity.class, remap = false)
public interface AbstractBogeyBlockEntityAccessor {
    @Accessor("virtualAnimation")
    LerpedFloat loconautics$getVirtualAnimation();
}
