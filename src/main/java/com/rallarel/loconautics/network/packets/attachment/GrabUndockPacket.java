/*
 * Carries a client request to lift a hose nozzle out of its dock and start holding it at a chosen
 * range. The codec writes the sub-level id, the nozzle's block-local position and the range, and
 * reads them back in that same order. On the server, handle runs on the main thread and drops the
 * request unless every check passes: a non-spectating server player, a finite range, an existing
 * sub-level and nozzle, the player within reach, and a nozzle that can undock. Only then does it
 * undock and apply the first grab update.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.network.PacketTargets;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

/**
 * Client to server, lift the nozzle out of its dock and start grabbing it at the given range. The undock
 * and the first grab update happen in the same packet.
 *
 * <p>Same sub-level id and block-local anchor as the other grab packets.
 */
public record GrabUndockPacket(UUID subLevelUUID, BlockPos nozzleLocalPos, float range) implements CustomPacketPayload {

    public static final Type<GrabUndockPacket> TYPE = new Type<>(LoconauticsConstants.id("grab_undock"));

    /**
     * Writer and reader must keep the same field order, or the reader would take the position's
     * bytes as part of the UUID.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GrabUndockPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeUUID(pkt.subLevelUUID());
            buf.writeBlockPos(pkt.nozzleLocalPos());
            buf.writeFloat(pkt.range());
        },
        buf -> new GrabUndockPacket(buf.readUUID(), buf.readBlockPos(), buf.readFloat())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GrabUndockPacket pkt, IPayloadContext ctx) {
        // Deferring to enqueueWork keeps level and block entity access on the server thread
        // instead of the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel level)) return;
            LoconauticsConstants.LOGGER.info("[undockdbg] packet got pos={} range={}", pkt.nozzleLocalPos(), pkt.range());

            if (!PacketTargets.finite(pkt.range())) return;
            if (player.isSpectator()) return;

            SubLevelContainer container = SubLevelContainer.getContainer(level);
            // A missing container leaves subLevel null, which fails the instanceof below, so both
            // cases take the same refusal path.
            SubLevel subLevel = container == null ? null : container.getSubLevel(pkt.subLevelUUID());
            if (!(subLevel instanceof ServerSubLevel serverSubLevel)
                || !(serverSubLevel.getLevel().getBlockEntity(pkt.nozzleLocalPos()) instanceof HoseNozzleBlockEntity nozzle)) {
                LoconauticsConstants.LOGGER.info("[undockdbg] packet refused, no sublevel or nozzle");
                return;
            }
            if (!PacketTargets.withinReach(player, nozzle)) return;
            if (!nozzle.canUndock()) {
                LoconauticsConstants.LOGGER.info("[undockdbg] packet refused, docked={} canUndock=false", nozzle.isDocked());
                return;
            }
            LoconauticsConstants.LOGGER.info("[undockdbg] packet undocking");

            nozzle.undock(level.getGameTime());
            // A new JOML Quaterniond is the identity rotation.
            nozzle.updateGrab(player.getUUID(), pkt.range(), false, new Quaterniond());
        });
    }
}
