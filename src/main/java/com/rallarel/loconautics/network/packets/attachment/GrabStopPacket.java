/*
 * Tells the server to end the sending player's grab on an actor located by sub-level id and
 * block-local position. The two fields are encoded and decoded in the same order. The handler runs
 * on the main thread and resolves the sub-level and its block entity before calling stopGrab with
 * the player's own UUID. Unlike the drag packet, it has no numeric fields to validate and it does
 * not consult canGrab, so a stop reaches any GrabbableActor found at that position.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.grab.GrabbableActor;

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

/**
 * Client to server, ends the player's grab on an actor. Same sub-level id and block-local anchor the other
 * grab packets use.
 */
public record GrabStopPacket(UUID subLevelUUID, BlockPos nozzleLocalPos) implements CustomPacketPayload {

    public static final Type<GrabStopPacket> TYPE = new Type<>(LoconauticsConstants.id("grab_stop"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GrabStopPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeUUID(pkt.subLevelUUID());
            buf.writeBlockPos(pkt.nozzleLocalPos());
        },
        buf -> new GrabStopPacket(buf.readUUID(), buf.readBlockPos())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GrabStopPacket pkt, IPayloadContext ctx) {
        // Work is queued to the server thread. Every failed lookup below returns without telling
        // the client.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel level)) return;

            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return;
            SubLevel subLevel = container.getSubLevel(pkt.subLevelUUID());
            if (!(subLevel instanceof ServerSubLevel serverSubLevel)) return;

            if (!(serverSubLevel.getLevel().getBlockEntity(pkt.nozzleLocalPos()) instanceof GrabbableActor actor)) return;

            actor.stopGrab(player.getUUID());
        });
    }
}
