package com.rallarel.loconautics.mixin.create.signal;

import com.rallarel.loconautics.common.turntable.TurntableSignals;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 전차대 때문에 신호를 적색으로 유지해야 할 때 getReportedPower가 true를 보고하게 한다.
 * <p>원래 결과가 이미 true면 그대로 두고, TurntableSignals.forcedRed가 true일 때만 덮어쓴다.
 */
@Mixin(value = SignalBlockEntity.class, remap = false)
public abstract class SignalTurntableHoldMixin {

    /**
     * Injects at RETURN so the original power check always runs first.
     */
    @Inject(method = "getReportedPower", at = @At("RETURN"), cancellable = true)
    private void loconautics$holdForTurntable(CallbackInfoReturnable<Boolean> cir) {
        BlockEntity self = (BlockEntity) (Object) this;
        // This only turns a false result into true, never the reverse. If power is already
        // reported, the turntable lookup is skipped.
        if (!cir.getReturnValueZ() && TurntableSignals.forcedRed(self.getLevel(), self.getBlockPos())) {
            cir.setReturnValue(true);
        }
    }
}
