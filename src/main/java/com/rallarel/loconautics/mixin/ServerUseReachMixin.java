package com.rallarel.loconautics.mixin;

import com.rallarel.loconautics.foundation.pick.OversizeShape;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Widens the server's hit-location check in use-item-on packets when the clicked block is an
 * {@link OversizeShape}, whose hit point can lie further from the block's position.
 */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class ServerUseReachMixin {

    /**
     * Per-axis limit between the hit point and the block centre for oversize blocks. A hit may lie
     * up to 2.5 blocks off on each axis, against just over 1 normally.
     */
    private static final double OVERSIZE_LIMIT = 2.5;

    @Shadow public ServerPlayer player;

    @Unique private boolean loconautics$oversizeTarget;

    @Inject(method = "handleUseItemOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread",
            shift = At.Shift.AFTER))
    private void loconautics$markOversize(ServerboundUseItemOnPacket packet, CallbackInfo ci) {
        BlockPos pos = packet.getHitResult().getBlockPos();
        // Recomputed on every packet, so a flag from an earlier packet never carries over into
        // this one.
        loconautics$oversizeTarget = player.level().isLoaded(pos)
                && player.level().getBlockState(pos).getBlock() instanceof OversizeShape;
    }

    /**
     * Every 1.0000001 constant in handleUseItemOn is replaced. Each reads the flag set once the
     * handler runs on the server thread.
     */
    @ModifyConstant(method = "handleUseItemOn", constant = @Constant(doubleValue = 1.0000001))
    private double loconautics$widenReach(double limit) {
        return loconautics$oversizeTarget ? OVERSIZE_LIMIT : limit;
    }
}
