/*
 * Carries a block position and a list of turntable instructions from client to server.
 * STREAM_CODEC writes the position first and then the list through
 * TurntableInstruction.LIST_STREAM_CODEC. On receipt, handle moves all work to the main thread
 * through enqueueWork. It drops the packet unless the sender is a non-spectator server player
 * within reach of the block centre and a TurntableBearingBlockEntity is found there. Only then is
 * the list passed to applyConfiguration.
 */
package com.rallarel.loconautics.network.packets.turntablebearing;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.network.PacketTargets;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client→server: hand the edited {@link TurntableInstruction} list over to the turntable bearing at
 * the given position.
 */
public record TurntableConfigurePacket(BlockPos pos, List<TurntableInstruction> instructions) implements CustomPacketPayload {

    // Players farther than 8 blocks from the bearing are ignored.
    private static final double MAX_REACH_SQUARED = 64.0;

    public static final Type<TurntableConfigurePacket> TYPE = new Type<>(LoconauticsConstants.id("turntable_configure"));

    /**
     * The order of fields in composite is the wire order, position first and then instructions,
     * and the record constructor receives them in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TurntableConfigurePacket> STREAM_CODEC = StreamCodec
            .composite(BlockPos.STREAM_CODEC, TurntableConfigurePacket::pos, TurntableInstruction.LIST_STREAM_CODEC,
                    TurntableConfigurePacket::instructions, TurntableConfigurePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TurntableConfigurePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            if (player.isSpectator())
                return;
            // Squared distance to the block centre is compared against the squared limit, so no
            // square root is needed; a player offset 6 on both x and z scores 36 + 36 = 72 and is
            // ignored, although neither axis reaches 8.
            if (player.distanceToSqr(packet.pos().getCenter()) > MAX_REACH_SQUARED)
                return;
            // A null result covers both an empty position and a block entity of another type, and
            // either one ends handling without any effect.
            TurntableBearingBlockEntity bearing =
                    PacketTargets.blockEntity(player.level(), packet.pos(), TurntableBearingBlockEntity.class);
            if (bearing == null)
                return;
            bearing.applyConfiguration(packet.instructions());
        });
    }
}
