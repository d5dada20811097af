/*
 * Exposes the private level field of Sable's LevelAccelerator so other code can reach the Level it
 * wraps.
 */
package com.rallarel.loconautics.mixin.sable;

import dev.ryanhcode.sable.util.LevelAccelerator;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * read the private `level` of Sable's LevelAccelerator wrapper.
 */
@Mixin(value = LevelAccelerator.class, remap = false)
public interface LevelAcceleratorLevelAccessor {
    @Accessor("level") Level loconautics$level();
}
