/*
 * Cancels BlockEntityRenderDispatcher.render at its head for any block entity whose position
 * PortalCutsClient.cutAtPlot reports as cut. No renderer draws that block entity for the call,
 * while other block entities render as usual.
 */
package com.rallarel.loconautics.mixin.client.portal;

import com.rallarel.loconautics.trainphysics.portal.PortalCutsClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips block-entity rendering at positions covered by a portal cut, so block-entity-rendered blocks don't show through
 * the cut.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class PortalCutBlockEntityRenderMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private <E extends BlockEntity> void loconautics$skipCutBlockEntity(final E blockEntity, final float partialTick,
                                                                        final PoseStack poseStack,
                                                                        final MultiBufferSource bufferSource,
                                                                        final CallbackInfo ci) {

        // The check uses only the block entity's own block position. Any part of its model that
        // reaches into neighbouring blocks is therefore hidden or shown together with it.
        final BlockPos pos = blockEntity.getBlockPos();

        if (PortalCutsClient.cutAtPlot(pos.getX(), pos.getY(), pos.getZ())) {
            ci.cancel();
        }

    }

}
