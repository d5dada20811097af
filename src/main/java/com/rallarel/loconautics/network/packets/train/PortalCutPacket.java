/*
 * Synchronises a sub-level's half-space cut from the server to clients. A packet either carries an
 * active cut, given as an axis, an integer cutoff and a sign flag, which the client stores in
 * PortalCutsClient, or is inactive, which tells the client to drop that sub-level's cut. Among the
 * static helpers, broadcast sends an active cut to players in the level's dimension, sendTo sends
 * one to a single player, and broadcastClear sends the removal to every player.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.portal.PortalCut;
import com.rallarel.loconautics.trainphysics.portal.PortalCutsClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client(s): one sub-level's current half-space cut (or its
 *  removal). */
public record PortalCutPacket(UUID subLevelId, boolean active, int axis, int cutoff, boolean positive)
        implements CustomPacketPayload {

    public static final Type<PortalCutPacket> TYPE = new Type<>(LoconauticsConstants.id("portal_cut"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PortalCutPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.subLevelId);
                        buf.writeBoolean(p.active);
                        buf.writeByte(p.axis);
                        // The axis is written as one byte and read back as a signed byte widened
                        // to int, so it must lie in -128 to 127 to round-trip. The cutoff is a
                        // VarInt.
                        buf.writeVarInt(p.cutoff);
                        buf.writeBoolean(p.positive);
                    },
                    buf -> new PortalCutPacket(buf.readUUID(), buf.readBoolean(),
                            buf.readByte(), buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PortalCutPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // For an inactive packet, axis, cutoff and positive are ignored, and only the
            // sub-level id is used to remove the client's entry.
            if (packet.active) {
                PortalCutsClient.put(new PortalCut(packet.subLevelId, packet.axis, packet.cutoff, packet.positive));
            } else {
                PortalCutsClient.remove(packet.subLevelId);
            }
        });
    }

    public static void broadcast(ServerLevel level, PortalCut cut) {
        // Only players in this level's dimension receive the cut, whereas a clear goes to all
        // players.
        PacketDistributor.sendToPlayersInDimension(level, active(cut));
    }

    /** Sends a cut to a single player. */
    public static void sendTo(ServerPlayer player, PortalCut cut) {
        PacketDistributor.sendToPlayer(player, active(cut));
    }

    private static PortalCutPacket active(PortalCut cut) {
        return new PortalCutPacket(cut.subLevelId(), true, cut.axis(), cut.cutoff(), cut.positive());
    }

    /** Tells every client to forget a sub-level's cut. */
    public static void broadcastClear(UUID subLevelId) {
        // The axis, cutoff and sign sent here are never read by handle, because active is false.
        PacketDistributor.sendToAllPlayers(new PortalCutPacket(subLevelId, false, 0, 0, true));
    }
}
