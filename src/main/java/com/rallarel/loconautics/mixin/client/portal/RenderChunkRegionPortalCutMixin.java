package com.rallarel.loconautics.mixin.client.portal;

import com.rallarel.loconautics.trainphysics.portal.PortalCutsClient;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders portal cuts by swapping block reads in the chunk-region snapshot used during chunk compile; the level itself
 * keeps its original blocks.
 */
@Mixin(RenderChunkRegion.class)
public abstract class RenderChunkRegionPortalCutMixin {

    /**
     * At RETURN so the original state can decide the replacement. Only reads through this snapshot
     * change.
     */
    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void loconautics$cutAtPortal(final BlockPos pos, final CallbackInfoReturnable<BlockState> cir) {

        // With no cuts at all, every read passes through untouched.
        if (PortalCutsClient.isEmpty()) {
            return;
        }

        final BlockState replacement = PortalCutsClient.replacement(pos, cir.getReturnValue());

        // null means the position isn't cut, so the original state is kept.
        if (replacement != null) {
            cir.setReturnValue(replacement);
        }

    }

}
