/*
 * Carries a client's ongoing drag of a grabbed actor to the server. The range, rotation flag and
 * orientation travel with the sub-level id and block-local position that locate the actor. The
 * codec writes the fields in a fixed order, and the reader mirrors it exactly. The handler defers
 * its work to the main thread. There it drops non-finite input, resolves the sub-level and the
 * block entity, checks canGrab, and only then passes the values to the actor's updateGrab under
 * the sending player's id.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.grab.GrabbableActor;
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
 * Client to server, updates the player's grab on an actor with a new range, rotation flag and orientation.
 *
 * <p>The actor is addressed by its sub-level id and its block-local position inside that sub-level.
 */
public record GrabDragPacket(UUID subLevelUUID, BlockPos nozzleLocalPos, float range, boolean rotating,
                             Quaterniond orientation) implements CustomPacketPayload {

    public static final Type<GrabDragPacket> TYPE = new Type<>(LoconauticsConstants.id("grab_drag"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GrabDragPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            // The field order here must match the decoder below. The quaternion is sent as four
            // doubles in x, y, z, w order, which is the same argument order the Quaterniond
            // constructor takes when reading.
            buf.writeUUID(pkt.subLevelUUID());
            buf.writeBlockPos(pkt.nozzleLocalPos());
            buf.writeFloat(pkt.range());
            buf.writeBoolean(pkt.rotating());
            buf.writeDouble(pkt.orientation().x).writeDouble(pkt.orientation().y)
               .writeDouble(pkt.orientation().z).writeDouble(pkt.orientation().w);
        },
        buf -> new GrabDragPacket(
            buf.readUUID(), buf.readBlockPos(), buf.readFloat(), buf.readBoolean(),
            new Quaterniond(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GrabDragPacket pkt, IPayloadContext ctx) {
        // enqueueWork moves the body onto the main server thread, so the level and block entity
        // access happen there rather than on the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel level)) return;

            // The range comes straight from the client, so NaN or infinite values are dropped
            // before they can reach the actor.
            if (!PacketTargets.finite(pkt.range())) return;
            // The orientation is checked through its squared length, which becomes non-finite if
            // any component is. Because of the float cast, a huge finite length that overflows
            // float also turns infinite and is rejected.
            if (!PacketTargets.finite((float) pkt.orientation().lengthSquared())) return;

            // Look the sub-level up on the server from the id the client sent.
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return;
            // A null or non-server result fails the pattern and ends the handler. Only a
            // ServerSubLevel's own level is searched for the block entity.
            SubLevel subLevel = container.getSubLevel(pkt.subLevelUUID());
            if (!(subLevel instanceof ServerSubLevel serverSubLevel)) return;

            // Resolve the carrier back to a real block and confirm something can be grabbed.
            if (!(serverSubLevel.getLevel().getBlockEntity(pkt.nozzleLocalPos()) instanceof GrabbableActor actor)) return;
            // When canGrab is false, the packet is ignored without any reply.
            if (!actor.canGrab()) return;

            // The grab is keyed by the sending player's UUID, never by an id taken from the
            // packet.
            actor.updateGrab(player.getUUID(), pkt.range(), pkt.rotating(), pkt.orientation());
        });
    }
}
