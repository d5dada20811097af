/*
 * Mirrors each server-side Sable train's running state into a client-side registry keyed by the
 * body's sub-level id. The server builds a packet with of from a live SableTrain and sends it to
 * every player through broadcast, or sends a removal through broadcastRemoval. announceTwin
 * resends the same state under a portal twin's id. write and read keep the field order in step,
 * and handle either stores a TrainMarker or deletes the entry. Removal packets carry only the id
 * and flag, so every other field is at its empty default.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server → all players: the state of one train body, stored on the client as a
 * {@link SableTrainClientRegistry.TrainMarker}, or the body's removal as a train
 * ({@code removed}, with nothing else set).
 *
 * <p>Bogey positions are relative to the body's plot centre. {@code workingBogeys} are the car's
 * bogeys on the rails.
 */
public record SableTrainSyncPacket(UUID subLevelId, boolean removed, @Nullable UUID trainId,
                                   double speed, double wheelDrive, boolean derailed, boolean brakeHard,
                                   Map<BlockPos, Float> drivenBogeys, Set<BlockPos> workingBogeys,
                                   Set<BlockPos> slippingBogeys) implements CustomPacketPayload {

    /**
     * Payload id; both sides must register the same one for packets to route.
     */
    public static final Type<SableTrainSyncPacket> TYPE =
            new Type<>(LoconauticsConstants.id("sable_train_sync"));

    /**
     * Wire order: sub-level id, removed flag, then, only when not removed, the train id, speed,
     * wheel drive, derailed, hard brake, and the driven, working and slipping bogeys, each
     * prefixed by its count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SableTrainSyncPacket> STREAM_CODEC =
            StreamCodec.of(SableTrainSyncPacket::write, SableTrainSyncPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SableTrainSyncPacket packet, IPayloadContext context) {
        // Runs on the client main thread.
        context.enqueueWork(() -> {
            // A removal deletes the marker for that body; nothing else in the packet is read.
            if (packet.removed()) {
                SableTrainClientRegistry.remove(packet.subLevelId());
                return;
            }
            // Markers get immutable copies, so later changes to the packet's map and sets cannot
            // reach the client registry. Map.copyOf and Set.copyOf reject null entries and do not
            // keep insertion order.
            SableTrainClientRegistry.put(packet.subLevelId(), new SableTrainClientRegistry.TrainMarker(
                    packet.trainId(), packet.speed(), packet.wheelDrive(), packet.derailed(),
                    packet.brakeHard(), Map.copyOf(packet.drivenBogeys()),
                    Set.copyOf(packet.workingBogeys()), Set.copyOf(packet.slippingBogeys())));
        });
    }

    /** Sends the train's current state to every player. A car with no body sends nothing. */
    public static void broadcast(SableTrain train) {
        // A missing train, car or body id ends quietly, so callers need not check first.
        if (train == null || train.car() == null || train.car().subLevelId() == null) return;
        PacketDistributor.sendToAllPlayers(of(train));
    }

    /** Tells every player that this body is no longer a train. */
    public static void broadcastRemoval(UUID subLevelId) {
        if (subLevelId == null) return;
        // Zero speed, false flags and empty collections fill the fields that write skips for
        // removals.
        PacketDistributor.sendToAllPlayers(new SableTrainSyncPacket(subLevelId, true, null, 0.0, 0.0,
                false, false, Map.of(), Set.of(), Set.of()));
    }

    /**
     * Shows the car's portal twin body as that train too, so its bogeys roll and pose like the
     * car's. A car with no twin sends nothing.
     */
    public static void announceTwin(SableTrain car) {
        if (car == null || car.car() == null || car.car().subLevelId() == null) return;
        // Twins are found by the car's body id; when this returns null, nothing is sent.
        UUID twin = PortalTwins.twinOf(car.car().subLevelId());
        if (twin == null) return;
        SableTrainSyncPacket state = of(car);
        // Same state and train id as the car, but keyed by the twin's body id, so two client
        // markers name one train.
        PacketDistributor.sendToAllPlayers(new SableTrainSyncPacket(twin, false, state.trainId(),
                state.speed(), state.wheelDrive(), state.derailed(), state.brakeHard(),
                state.drivenBogeys(), state.workingBogeys(), state.slippingBogeys()));
    }

    /** The train's state as it stands, for its own body. */
    public static SableTrainSyncPacket of(SableTrain train) {
        SableTrain.Car car = train.car();
        Map<BlockPos, Float> driven = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, Double> e : train.drivenBogeys().entrySet()) {
            // Keys are made immutable so a mutable position cannot shift after it is stored. Drive
            // values narrow from double to float, four bytes each on the wire.
            driven.put(e.getKey().immutable(), e.getValue().floatValue());
        }
        // Bogeys without a rail or fallen off it do not count as working.
        Set<BlockPos> working = new LinkedHashSet<>();
        for (SableTrain.Bogey bogey : car.bogeys()) {
            if (bogey.rail() != null && !train.isBogeyOffTrack(bogey.localPos())) working.add(bogey.localPos().immutable());
        }
        // The slipping bogeys are copied into a new set, so the packet does not share the train's
        // own collection.
        return new SableTrainSyncPacket(car.subLevelId(), false, train.id(), train.speed(), train.wheelDrive(),
                train.isDerailed(), train.brakeHard(), driven, working, new LinkedHashSet<>(train.slippingBogeys()));
    }

    /**
     * A removal packet stops after the flag, 17 bytes in all: 16 for the UUID and 1 for the
     * boolean. Example: a full packet with two driven, two working and no slipping bogeys is 17 +
     * 16 + 8 + 8 + 1 + 1 bytes, then a one-byte count and 2 × (8 + 4), a count and 2 × 8, and a
     * final count, for 94 bytes.
     */
    private static void write(RegistryFriendlyByteBuf buf, SableTrainSyncPacket p) {
        buf.writeUUID(p.subLevelId());
        buf.writeBoolean(p.removed());
        if (p.removed()) return;
        // Written with no null check, so a state packet needs a non-null train id.
        buf.writeUUID(p.trainId());
        buf.writeDouble(p.speed());
        buf.writeDouble(p.wheelDrive());
        buf.writeBoolean(p.derailed());
        buf.writeBoolean(p.brakeHard());
        buf.writeVarInt(p.drivenBogeys().size());
        for (Map.Entry<BlockPos, Float> e : p.drivenBogeys().entrySet()) {
            buf.writeBlockPos(e.getKey());
            buf.writeFloat(e.getValue());
        }
        writePositions(buf, p.workingBogeys());
        writePositions(buf, p.slippingBogeys());
    }

    /**
     * Reads the fields in exactly write's order; a change to either method must be matched in the
     * other.
     */
    private static SableTrainSyncPacket read(RegistryFriendlyByteBuf buf) {
        UUID subLevelId = buf.readUUID();
        // The removed flag decides whether anything follows the id.
        if (buf.readBoolean()) {
            return new SableTrainSyncPacket(subLevelId, true, null, 0.0, 0.0, false, false,
                    Map.of(), Set.of(), Set.of());
        }
        UUID trainId = buf.readUUID();
        double speed = buf.readDouble();
        double wheelDrive = buf.readDouble();
        boolean derailed = buf.readBoolean();
        boolean brakeHard = buf.readBoolean();
        // Counts are VarInts, taking one byte for up to 127 entries.
        int drivenCount = buf.readVarInt();
        // LinkedHashMap keeps the bogeys in the order the server wrote them.
        Map<BlockPos, Float> driven = new LinkedHashMap<>();
        for (int i = 0; i < drivenCount; i++) {
            BlockPos pos = buf.readBlockPos();
            driven.put(pos, buf.readFloat());
        }
        Set<BlockPos> working = readPositions(buf);
        Set<BlockPos> slipping = readPositions(buf);
        return new SableTrainSyncPacket(subLevelId, false, trainId, speed, wheelDrive, derailed, brakeHard,
                driven, working, slipping);
    }

    /**
     * Shared by the working and slipping sets: a VarInt count, then one packed long per position.
     */
    private static void writePositions(RegistryFriendlyByteBuf buf, Set<BlockPos> positions) {
        buf.writeVarInt(positions.size());
        for (BlockPos pos : positions) buf.writeBlockPos(pos);
    }

    /**
     * Rebuilds the set in wire order; a position repeated on the wire would collapse into one
     * entry.
     */
    private static Set<BlockPos> readPositions(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        Set<BlockPos> out = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) out.add(buf.readBlockPos());
        return out;
    }
}
