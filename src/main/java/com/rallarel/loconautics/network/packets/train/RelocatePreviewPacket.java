/*
 * Lets the client ask the server whether a relocation target is blocked by a train, and always
 * replies to a server player with a RelocatePreviewResultPacket that echoes the pick. For a train
 * already in the world, it checks through SableTrainSpawner using the sub-level id. For a stored
 * relocator, it re-reads the carried structures from the item in the given hand and tests them
 * with TrainStructures. A target outside relocate reach is reported as not blocked, because the
 * blocking test is then skipped.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.relocator.RelocatorItemData;
import com.rallarel.loconautics.trainphysics.rail.RailPick;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.spawn.TrainStructures;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: check on the server whether a relocator target is
 *  blocked by a train. Always answered with a
 *  {@link RelocatePreviewResultPacket}. */
public record RelocatePreviewPacket(boolean stored, boolean offHand, UUID subLevelId,
                                    RailPick pick, Vec3 lookAngle)
        implements CustomPacketPayload {

    public static final Type<RelocatePreviewPacket> TYPE =
            new Type<>(LoconauticsConstants.id("relocate_preview"));

    /**
     * Fields go out as the stored flag, the hand flag, the sub-level id, the pick and three look
     * components, and the decoder reads them back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RelocatePreviewPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBoolean(p.stored());
                buf.writeBoolean(p.offHand());
                buf.writeUUID(p.subLevelId());
                RailPick.STREAM_CODEC.encode(buf, p.pick());
                buf.writeDouble(p.lookAngle().x);
                buf.writeDouble(p.lookAngle().y);
                buf.writeDouble(p.lookAngle().z);
            }, buf -> new RelocatePreviewPacket(
                    buf.readBoolean(), buf.readBoolean(), buf.readUUID(),
                    RailPick.STREAM_CODEC.decode(buf),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RelocatePreviewPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A context without a server player gets no reply at all.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Because && short-circuits, blockedByTrain runs only for a target within reach, and
            // an out-of-reach target gives blocked false.
            boolean blocked = SableTrainSpawner.withinRelocateReach(player, packet.pick().pos())
                    && blockedByTrain(player, packet);
            // The reply is sent even when the target is not blocked, so the client always gets an
            // answer for its pick.
            PacketDistributor.sendToPlayer(player, new RelocatePreviewResultPacket(packet.pick(), blocked));
        });
    }

    private static boolean blockedByTrain(ServerPlayer player, RelocatePreviewPacket packet) {
        // A non-stored preview concerns a train already in the world, identified by subLevelId,
        // and the hand is not consulted.
        if (!packet.stored()) {
            return SableTrainSpawner.relocationBlockedByTrain(
                    player, packet.subLevelId(), packet.pick(), packet.lookAngle());
        }
        ItemStack stack = player.getItemInHand(packet.offHand()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        CompoundTag data = RelocatorItemData.read(stack);
        // Missing or non-stored item data yields false, meaning not blocked, rather than an error.
        return data != null && RelocatorItemData.isStored(data)
                && TrainStructures.blockedByTrain(
                        player.serverLevel(), RelocatorItemData.structures(data),
                        packet.pick(), packet.lookAngle());
    }
}
