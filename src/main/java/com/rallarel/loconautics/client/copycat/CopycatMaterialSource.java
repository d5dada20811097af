package com.rallarel.loconautics.client.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A block that supplies the material its copycat model renders with, read from the world.
 */
public interface CopycatMaterialSource {
    /**
     * Null means no material. CopycatBedModel then leaves the model data unchanged and renders
     * nothing.
     */
    @Nullable
    BlockState copycatMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state);
}
