package com.rallarel.loconautics.mixin.create.train;

import com.simibubi.create.infrastructure.config.CTrains;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Widens Create's {@code maxTrackPlacementLength} config entry: its first
 * argument becomes 128 and its third 1024. Other entries built by the same
 * config call are left alone.
 */
@Mixin(value = CTrains.class, remap = false)
public abstract class CTrainsMaxTrackLengthMixin {
    @ModifyArgs(method = "<init>", at = @At(value = "INVOKE",
            target = "i(IIILjava/lang/String;[Ljava/lang/String;)Lnet/createmod/catnip/config/ConfigBase$ConfigInt;"))
    private void loconautics$widenTrackPlacement(Args args) {
        // Every integer entry in CTrains goes through this same config call, so the name at
        // argument 3 picks out this one entry and all other entries pass through unchanged.
        if ("maxTrackPlacementLength".equals(args.get(3))) {
            args.set(0, 128);
            args.set(2, 1024);
        }
    }
}
