// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleEditPacket.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.Create;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The schedule editor's schedule, sent to the server as the editor closes: it goes to the schedule
 * item in the player's main hand. Registered the first time it is used, as Create's content joins
 * its registries here.
 */
public record ScheduleEditPacket(Schedule schedule) implements CustomPacketPayload {
    public static final Type<ScheduleEditPacket> TYPE = new Type<>(Create.asResource("configure_schedule"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ScheduleEditPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> buf.writeNbt(packet.schedule.write(buf.registryAccess())),
        buf -> new ScheduleEditPacket(Schedule.fromTag(buf.registryAccess(), buf.readNbt())));

    static {
        new PayloadRegistrar("1").playToServer(TYPE, STREAM_CODEC, ScheduleEditPacket::handle);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void handle(ScheduleEditPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && player.getMainHandItem().getItem() instanceof ScheduleItem)
                player.getMainHandItem().set(AllDataComponents.TRAIN_SCHEDULE, packet.schedule.write(player.registryAccess()));
        });
    }
}
