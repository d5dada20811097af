// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsPacket.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.Create;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * What the value settings screen sends when a player lets go of it: the row and value picked for one
 * value settings behaviour of the block entity at pos, the side the box was on, and whether ctrl was
 * held. It is registered the first time it is used, as Create's content joins its registries here.
 */
public record ValueSettingsPacket(BlockPos pos, int row, int value, Direction side, boolean ctrlDown, int behaviourIndex)
    implements CustomPacketPayload {
    public static final Type<ValueSettingsPacket> TYPE = new Type<>(Create.asResource("value_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ValueSettingsPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeBlockPos(packet.pos);
            buf.writeVarInt(packet.row);
            buf.writeVarInt(packet.value);
            buf.writeEnum(packet.side);
            buf.writeBoolean(packet.ctrlDown);
            buf.writeVarInt(packet.behaviourIndex);
        },
        buf -> new ValueSettingsPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readEnum(Direction.class),
            buf.readBoolean(), buf.readVarInt()));

    static {
        new PayloadRegistrar("1").playToServer(TYPE, STREAM_CODEC, ValueSettingsPacket::handle);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** A player within reach of the block sets the behaviour the index names. */
    private static void handle(ValueSettingsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.canInteractWithBlock(packet.pos, 4)
                || !(player.level().getBlockEntity(packet.pos) instanceof SmartBlockEntity be))
                return;
            for (BlockEntityBehaviour behaviour : be.getAllBehaviours())
                if (behaviour instanceof ValueSettingsBehaviour settings && settings.acceptsValueSettings()
                    && settings.netId() == packet.behaviourIndex) {
                    // Unlike Create's packet, this one carries no hand or hit result, so it only
                    // ever sets values and never passes a short click on to the behaviour.
                    settings.setValueSettings(player, new ValueSettingsBehaviour.ValueSettings(packet.row, packet.value), packet.ctrlDown);
                    return;
                }
        });
    }
}
