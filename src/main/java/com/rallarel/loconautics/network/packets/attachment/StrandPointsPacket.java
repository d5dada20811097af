/*
 * Delivers a strand's sampled points and optional end anchors to the client, tagged with a
 * StrandKind. The kind picks the client store that receives them. Wire order: kind, UUID,
 * interpolation tick as a fixed 4-byte int, stopped flag, varint point count, three doubles per
 * point, then the start and end anchors, each behind a presence flag. handle forwards every field
 * unchanged to kind.clientStrands() on the main thread. removal builds the minimal stopped form
 * for the same channel.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.strand.StrandEnd;
import com.rallarel.loconautics.common.strand.StrandKind;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public record StrandPointsPacket(StrandKind kind, UUID strandUUID,
                                 int interpolationTick, boolean stopped,
                                 List<Vector3d> points,
                                 @Nullable StrandEnd start,
                                 @Nullable StrandEnd end) implements CustomPacketPayload {

    public static final Type<StrandPointsPacket> TYPE = new Type<>(LoconauticsConstants.id("strand_points"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StrandPointsPacket> STREAM_CODEC =
        StreamCodec.of(StrandPointsPacket::write, StrandPointsPacket::read);

    public static StrandPointsPacket removal(StrandKind kind, UUID strandUUID) {
        // With no points and both ends null, the body after the header is a zero count and two
        // false flags.
        return new StrandPointsPacket(kind, strandUUID, 0, true, List.of(), null, null);
    }

    private static void write(RegistryFriendlyByteBuf buf, StrandPointsPacket packet) {
        // writeEnum sends the constant's ordinal, so both sides must declare the StrandKind
        // constants in the same order.
        buf.writeEnum(packet.kind());
        buf.writeUUID(packet.strandUUID());
        buf.writeInt(packet.interpolationTick());
        buf.writeBoolean(packet.stopped());
        // The count goes first so read can size the list and know when the point data ends.
        buf.writeVarInt(packet.points().size());

        for (Vector3d point : packet.points()) {
            buf.writeDouble(point.x);
            buf.writeDouble(point.y);
            buf.writeDouble(point.z);
        }

        writeEnd(buf, packet.start());
        writeEnd(buf, packet.end());
    }

    private static void writeEnd(RegistryFriendlyByteBuf buf, @Nullable StrandEnd end) {
        // Layout: a presence flag, then a sub-level flag with the UUID only when set, then the
        // block position. For example, a null end is one false byte, and an end with no sub-level
        // is true, false, then the position.
        buf.writeBoolean(end != null);
        if (end == null) return;
        buf.writeBoolean(end.subLevelId() != null);
        if (end.subLevelId() != null) buf.writeUUID(end.subLevelId());
        buf.writeBlockPos(end.local());
    }

    private static @Nullable StrandEnd readEnd(RegistryFriendlyByteBuf buf) {
        if (!buf.readBoolean()) return null;
        // The UUID is read only when its flag is true, matching writeEnd. It is read in its own
        // statement so it is taken from the buffer before the block position.
        UUID sub = buf.readBoolean() ? buf.readUUID() : null;
        return new StrandEnd(sub, buf.readBlockPos());
    }

    private static StrandPointsPacket read(RegistryFriendlyByteBuf buf) {
        StrandKind kind = buf.readEnum(StrandKind.class);
        UUID strandUUID = buf.readUUID();
        int interpolationTick = buf.readInt();
        boolean stopped = buf.readBoolean();
        int pointCount = buf.readVarInt();
        List<Vector3d> points = new ArrayList<>(pointCount);

        for (int i = 0; i < pointCount; i++) {
            // The arguments are read left to right, giving x, y, z in the order write put them.
            points.add(new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }

        // Start is read before end to match the order in write.
        StrandEnd start = readEnd(buf);
        StrandEnd end = readEnd(buf);
        return new StrandPointsPacket(kind, strandUUID, interpolationTick, stopped, points, start, end);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StrandPointsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> packet.kind().clientStrands().accept(
            packet.strandUUID(), packet.interpolationTick(), packet.stopped(),
            packet.points(), packet.start(), packet.end()));
    }
}
