/*
 * Keeps a steam whistle in place whenever the block on its attached side is one
 * BoilerAttach.isHostAt accepts, forcing canSurvive to true before the stock check runs; in any
 * other case the stock check decides.
 */
package com.rallarel.loconautics.mixin.create.whistle;

import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * a whistle attached to a block that BoilerAttach.isHostAt accepts always survives; otherwise the
 * stock canSurvive check runs.
 */
@Mixin(WhistleBlock.class)
public abstract class WhistleSurviveMixin {

    @Inject(method = "canSurvive", at = @At("HEAD"), cancellable = true)
    private void loconautics$surviveOnBoiler(BlockState state, LevelReader level, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The attached direction points from the whistle toward the block it hangs on, so base is
        // that neighbour.
        BlockPos base = pos.relative(WhistleBlock.getAttachedDirection(state));
        // Nothing is set when no host is there, so the stock canSurvive body still runs.
        if (BoilerAttach.isHostAt(level, base)) cir.setReturnValue(true);
    }
}
