/*
 * Handles a client's request to place the train carried by a stored relocator at a picked rail
 * spot. The packet carries the rail pick, the player's look direction and which hand holds the
 * item. The server re-reads the relocator data from the stack in that hand and checks that it is
 * in stored state and that the picked block is within reach. It then places every carried
 * structure through TrainStructures.placeAll and consumes one item only on success.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.relocator.RelocatorItemData;
import com.rallarel.loconautics.trainphysics.rail.RailPick;
import com.rallarel.loconautics.trainphysics.spawn.TrainStructures;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: right-clicked with a stored (carrying) relocator; place
 *  its carried train there. Validated server-side from the held item. */
public record PlaceStoredTrainPacket(RailPick pick, Vec3 lookAngle, boolean offHand)
        implements CustomPacketPayload {

    public static final Type<PlaceStoredTrainPacket> TYPE =
            new Type<>(LoconauticsConstants.id("place_stored_train"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceStoredTrainPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // Wire order is the pick, look x, y and z, then the hand flag, and the decoder
                // below reads them in that same order.
                RailPick.STREAM_CODEC.encode(buf, p.pick());
                buf.writeDouble(p.lookAngle().x);
                buf.writeDouble(p.lookAngle().y);
                buf.writeDouble(p.lookAngle().z);
                buf.writeBoolean(p.offHand());
            }, buf -> new PlaceStoredTrainPacket(
                    RailPick.STREAM_CODEC.decode(buf),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlaceStoredTrainPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Running the player check inside the queued task keeps all item and world access on
            // the server thread.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ItemStack stack = player.getItemInHand(packet.offHand()
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            CompoundTag data = RelocatorItemData.read(stack);
            // If the held stack yields no relocator data, or the data is not in stored state, the
            // request is dropped without a message.
            if (data == null || !RelocatorItemData.isStored(data)) return;
            // Reach is enforced here, server-side.
            if (!player.canInteractWithBlock(packet.pick().pos(), 24.0)) return;
            List<CompoundTag> structures = RelocatorItemData.structures(data);
            // The player's UUID and the stored name go along with the structures, the pick and the
            // look angle.
            TrainStructures.Placement result = TrainStructures.placeAll(
                    player.serverLevel(), structures, packet.pick(), packet.lookAngle(),
                    player.getUUID(), RelocatorItemData.name(data));
            if (!result.success()) {
                // A train in the way is refused silently.
                if (!"another train is on the track there".equals(result.failure())) {
                    player.sendSystemMessage(Component.literal("[sabletrain] " + result.failure()));
                }
                return;
            }
            // The train is placed; spend the item.
            stack.shrink(1);
        });
    }
}
