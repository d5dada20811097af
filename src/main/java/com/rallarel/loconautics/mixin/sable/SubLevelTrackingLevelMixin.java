/*
 * Limits the packets that Sable's sub-level tracking system sends to players who are in the
 * tracking system's own level. Two routes are covered: the per-player sinks that tick obtains from
 * VeilPacketManager.player are wrapped, and the server-wide sink for a sub-level is replaced
 * outright. Both pass each packet through loconautics$send, which forwards it only when the
 * player's current level is this level and otherwise drops it, stop-tracking packets included.
 */
package com.rallarel.loconautics.mixin.sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import foundry.veil.api.network.VeilPacketManager;

import java.util.UUID;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * packets sent by this level's tracking system only reach tracking players who are currently in
 * this level; players in another level receive none of them.
 */
@Mixin(value = SubLevelTrackingSystem.class, remap = false)
public abstract class SubLevelTrackingLevelMixin {

    /**
     * The level this tracking system belongs to; loconautics$send compares a player's level
     * against it, and the server-wide sink reaches the player list through it.
     */
    @Shadow @Final private ServerLevel level;

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lfoundry/veil/api/network/VeilPacketManager;player(Lnet/minecraft/server/level/ServerPlayer;)Lfoundry/veil/api/network/VeilPacketManager$PacketSink;")
    )
    private VeilPacketManager.PacketSink loconautics$removalOnlyInThisLevel(final ServerPlayer player, final Operation<VeilPacketManager.PacketSink> original) {
        // The stock sink is still built, but each packet goes through loconautics$send, so the
        // level check happens at send time rather than when the sink is obtained.
        final VeilPacketManager.PacketSink sink = original.call(player);
        return packet -> loconautics$send(player, sink, packet);
    }

    /**
     * Cancels at HEAD, so the stock serverWidePlayerSink never runs and only the sub-level's own
     * tracking players are reached.
     */
    @Inject(method = "serverWidePlayerSink", at = @At("HEAD"), cancellable = true)
    private void loconautics$trackersInThisLevel(final ServerSubLevel subLevel, final CallbackInfoReturnable<VeilPacketManager.PacketSink> cir) {
        cir.setReturnValue(packet -> {
            // Tracking players are read each time a packet is sent, not when the sink is made; a
            // UUID with no online player gives null and is skipped.
            for (final UUID trackingPlayer : subLevel.getTrackingPlayers()) {
                final ServerPlayer player = this.level.getServer().getPlayerList().getPlayer(trackingPlayer);
                if (player != null) {
                    // For these players the connection's own send method serves as the sink.
                    loconautics$send(player, player.connection::send, packet);
                }
            }
        });
    }

    @Unique
    private void loconautics$send(final ServerPlayer player, final VeilPacketManager.PacketSink sink, final net.minecraft.network.protocol.Packet<?> packet) {
        // Identity comparison: the player must be in this exact ServerLevel instance.
        if (player.serverLevel() == this.level) {
            sink.sendPacket(packet);
            return;
        }
        // stop-tracking packets for a player in another level are dropped too, whether or not a
        // sub-level exists at that plot position there.
        if (packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof ClientboundStopTrackingSubLevelPacket stop) {
            // The plot coordinate is a packed chunk position, split into x and z to look up the
            // sub-level at that plot in the player's level.
            final int x = ChunkPos.getX(stop.plotCoordinate());
            final int z = ChunkPos.getZ(stop.plotCoordinate());

            final dev.ryanhcode.sable.api.sublevel.SubLevelContainer there =
                    dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(player.serverLevel());
            final dev.ryanhcode.sable.sublevel.SubLevel victim = there == null ? null : there.getSubLevel(x, z);

            // With no container or no sub-level at that plot in the player's level, the packet is
            // dropped here.
            if (victim == null) {
                return;
            }
            final dev.ryanhcode.sable.api.sublevel.SubLevelContainer here =
                    dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(this.level);
            final dev.ryanhcode.sable.sublevel.SubLevel source = here == null ? null : here.getSubLevel(x, z);
            return;
        }
    }
}
