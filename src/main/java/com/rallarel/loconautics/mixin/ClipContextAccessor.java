/*
 * Generates a getter for ClipContext's private block field, so other code can read a clip's block
 * mode.
 */
package com.rallarel.loconautics.mixin;

import net.minecraft.world.level.ClipContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes ClipContext's block mode.
 */
@Mixin(value = ClipContext.class, remap = false)
public interface ClipContextAccessor {

    @Accessor("block")
    ClipContext.Block loconautics$getBlock();
}
