package com.rallarel.loconautics.mixin;

import com.rallarel.loconautics.content.controls.panel.target.PanelSignals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises a block's redstone signal to the strength {@link PanelSignals} reports for it on the
 * server, when that is stronger than the block's own signal.
 */
@Mixin(value = BlockBehaviour.BlockStateBase.class, remap = false)
public abstract class BlockStateSignalMixin {

    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true)
    private void loconautics$panelSignal(BlockGetter level, BlockPos pos, Direction direction,
                                         CallbackInfoReturnable<Integer> cir) {
        // Non-server getters keep the block's own signal. The any() check lets the common case
        // return without a lookup.
        if (!(level instanceof ServerLevel server) || !PanelSignals.any()) return;
        int panel = PanelSignals.signalFrom(server, pos, direction);
        // The larger value wins, so a panel never weakens a signal. For example, block 3 and panel
        // 10 gives 10.
        if (panel > cir.getReturnValue()) cir.setReturnValue(panel);
    }
}
