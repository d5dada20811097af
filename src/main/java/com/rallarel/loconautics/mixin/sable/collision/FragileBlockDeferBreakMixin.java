/*
 * Replaces Sable's fragile-block collision response. Instead of breaking the block while the
 * physics callback runs, onHit schedules the break as a task on the server's queue and at once
 * returns a fixed collision result, so the original handler body never executes.
 */
package com.rallarel.loconautics.mixin.sable.collision;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.physics.callback.FragileBlockCallback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FragileBlockCallback.class, remap = false)
public abstract class FragileBlockDeferBreakMixin {

    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true, remap = false)
    private void loconautics$deferFragileBreak(ServerLevel level, BlockPos pos, BlockState state,
                                               Vector3d hitPos,
                                               CallbackInfoReturnable<BlockSubLevelCollisionCallback.CollisionResult> cir) {
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> {
            // The task runs later, so it bails out if the block at pos no longer matches the state
            // that was hit; repeated hits on one block therefore break it only once.
            if (!level.getBlockState(pos).equals(state)) return;
            level.destroyBlock(pos, true);
            if (state.getBlock() instanceof IceBlock) {
                BlockState below = level.getBlockState(pos.below());
                // Broken ice turns into the block IceBlock.meltsInto() returns when the block
                // below blocks motion or is a liquid, matching vanilla ice breaking.
                if (below.blocksMotion() || below.liquid()) level.setBlockAndUpdate(pos, IceBlock.meltsInto());
            }
        }));
        cir.setReturnValue(new BlockSubLevelCollisionCallback.CollisionResult(JOMLConversion.ZERO, true));
    }
}
