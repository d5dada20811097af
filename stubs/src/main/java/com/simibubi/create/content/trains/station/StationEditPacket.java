// Stand-in for Create: com.simibubi.create.content.trains.station.StationEditPacket.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.Create;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The station screen's edit, sent to the server: a switch into (or out of) train assembly mode, an
 * assembly of the bogeys on the line, or a new name for the station. It is registered the first
 * time it is used, as Create's content joins its registries here.
 */
public record StationEditPacket(BlockPos pos, Action action, String name) implements CustomPacketPayload {
    public static final Type<StationEditPacket> TYPE = new Type<>(Create.asResource("station_edit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StationEditPacket> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, StationEditPacket::pos, ByteBufCodecs.VAR_INT.map(i -> Action.values()[i], Action::ordinal),
        StationEditPacket::action, ByteBufCodecs.STRING_UTF8, StationEditPacket::name, StationEditPacket::new);

    /** What the edit does. */
    public enum Action {
        /**
         * Only assembly mode, assembly and naming can be sent here, while Create's station packet
         * also drops a schedule and disassembles the standing train.
         */
        ENTER_ASSEMBLY, EXIT_ASSEMBLY, ASSEMBLE, NAME
    }

    static {
        new PayloadRegistrar("1").playToServer(TYPE, STREAM_CODEC, StationEditPacket::handle);
    }

    /** Into (true) or out of train assembly mode. */
    public StationEditPacket(BlockPos pos, boolean assemblyMode) {
        this(pos, assemblyMode ? Action.ENTER_ASSEMBLY : Action.EXIT_ASSEMBLY, "");
    }

    /** Names the station (a blank name leaves it as it was). */
    public static StationEditPacket configure(BlockPos pos, String name) {
        return new StationEditPacket(pos, Action.NAME, name);
    }

    /** Assembles the bogeys on the station's assembly line into a train. */
    public static StationEditPacket tryAssemble(BlockPos pos) {
        return new StationEditPacket(pos, Action.ASSEMBLE, "");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void handle(StationEditPacket packet, IPayloadContext context) {
        // The edit is applied wherever the player stands, unlike Create, whose station packet
        // first checks that the station is within range of the player.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                || !(player.level().getBlockEntity(packet.pos()) instanceof StationBlockEntity station))
                return;
            switch (packet.action()) {
                case ENTER_ASSEMBLY -> station.enterAssemblyMode(player);
                case EXIT_ASSEMBLY -> station.exitAssemblyMode();
                case ASSEMBLE -> {
                    if (station.isAssembling())
                        station.assemble(player.getUUID());
                }
                case NAME -> {
                    GlobalStation global = station.getStation();
                    String name = packet.name().trim();
                    if (global != null && !name.isEmpty()) {
                        global.name = name;
                        Create.RAILWAYS.markTracksDirty();
                        station.notifyUpdate();
                    }
                }
            }
        });
    }
}
