/*
 * Hooks the same assembleBlocks return as the rotation-point mixin, passing each newly assembled
 * server sub-level and its level to AssembledBogeyTrains.queue.
 */
package com.rallarel.loconautics.mixin.sable.assembly;

import com.rallarel.loconautics.trainphysics.spawn.AssembledBogeyTrains;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class SubLevelAssemblyTrainMixin {

    @Inject(method = "assembleBlocks", at = @At("RETURN"))
    private static void loconautics$queueBogeyTrain(ServerLevel level, BlockPos anchor,
                                                   Iterable<BlockPos> blocks, BoundingBox3ic bounds,
                                                   CallbackInfoReturnable<ServerSubLevel> cir) {
        ServerSubLevel sub = cir.getReturnValue();
        // A null return, or a sub-level that was removed during assembly, is never queued.
        if (sub != null && !sub.isRemoved()) AssembledBogeyTrains.queue(level, sub);
    }
}
