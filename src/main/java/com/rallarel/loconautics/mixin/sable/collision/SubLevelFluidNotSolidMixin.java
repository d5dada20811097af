/*
 * Keeps liquid blocks out of the colliders Sable builds for Rapier. For whole chunk sections sent
 * to addChunk, liquid voxels are zeroed unless the global flag is set. For single-block updates
 * sent to changeBlock, the voxel is zeroed when the block is liquid and its chunk lies inside the
 * sub-level container's bounds.
 */
package com.rallarel.loconautics.mixin.sable.collision;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline", remap = false)
public abstract class SubLevelFluidNotSolidMixin {

    /**
     * Voxel value written in place of a liquid; the section loop also skips entries that already
     * hold it.
     */
    private static final int EMPTY_VOXEL = 0;

    @Shadow @Final private ServerLevel level;

    @WrapOperation(method = "handleChunkSectionAddition",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/physics/impl/rapier/Rapier3D;addChunk(JIII[IZI)V"))
    private void loconautics$dropPlotFluidFromChunk(long scene, int sectionX, int sectionY, int sectionZ,
                                                    int[] voxels, boolean global, int bodyId,
                                                    Operation<Void> original) {
        if (!global) {
            for (int i = 0; i < voxels.length; i++) {
                if (voxels[i] == EMPTY_VOXEL) continue;
                // voxel index is laid out as y << 8 | z << 4 | x
                BlockPos pos = new BlockPos((sectionX << 4) + (i & 0xF), (sectionY << 4) + (i >> 8),
                        (sectionZ << 4) + ((i >> 4) & 0xF));
                // This edits the caller's voxels array in place before it is passed on to
                // addChunk.
                if (VoxelNeighborhoodState.isLiquid(level.getBlockState(pos))) voxels[i] = EMPTY_VOXEL;
            }
        }
        original.call(scene, sectionX, sectionY, sectionZ, voxels, global, bodyId);
    }

    @WrapOperation(method = "handleBlockChange",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/physics/impl/rapier/Rapier3D;changeBlock(JIIII)V"))
    private void loconautics$dropPlotFluidFromChange(long scene, int x, int y, int z, int voxel,
                                                     Operation<Void> original) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        BlockPos pos = new BlockPos(x, y, z);
        // Chunk coordinates come from an arithmetic shift, so x = -1 maps to chunk -1; without a
        // container, every change passes through unchanged.
        boolean inPlot = container != null && container.inBounds(x >> 4, z >> 4);
        int value = inPlot && VoxelNeighborhoodState.isLiquid(level.getBlockState(pos))
                ? EMPTY_VOXEL : voxel;
        original.call(scene, x, y, z, value);
    }
}
