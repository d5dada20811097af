/*
 * Runs after Sable's assembleBlocks has built a new server sub-level from a set of blocks, and
 * hands the result straight to SubLevelAssemblyUtil.anchorRotationPoint.
 */
package com.rallarel.loconautics.mixin.sable.assembly;

import com.rallarel.loconautics.common.SubLevelAssemblyUtil;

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
public abstract class SubLevelAssemblyRotationPointMixin {

    @Inject(method = "assembleBlocks", at = @At("RETURN"))
    private static void loconautics$anchorRotationPoint(ServerLevel level, BlockPos anchor,
                                                       Iterable<BlockPos> blocks, BoundingBox3ic bounds,
                                                       CallbackInfoReturnable<ServerSubLevel> cir) {
        ServerSubLevel sub = cir.getReturnValue();
        // The returned sub-level may be null or already removed; both cases are skipped, so the
        // anchoring is only applied to a live body.
        if (sub != null && !sub.isRemoved()) SubLevelAssemblyUtil.anchorRotationPoint(sub);
    }
}
