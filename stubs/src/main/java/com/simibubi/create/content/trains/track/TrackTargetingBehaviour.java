// Stand-in for Create: com.simibubi.create.content.trains.track.TrackTargetingBehaviour.
package com.simibubi.create.content.trains.track;

import java.util.List;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ties a block (station, signal) to an edge point on the track it targets: the track position relative
 * to the block and which way along the track's axis the point faces. The point is placed on the graph
 * once the track is part of one.
 */
public class TrackTargetingBehaviour<T extends TrackEdgePoint> extends BlockEntityBehaviour {
    public static final BehaviourType<TrackTargetingBehaviour<?>> TYPE = new BehaviourType<>("track_targeting");

    private final EdgePointType<T> edgePointType;
    private BlockPos targetTrack = BlockPos.ZERO;
    private Direction.AxisDirection targetDirection = Direction.AxisDirection.POSITIVE;
    private CompoundTag bezier;
    private UUID id;
    private CompoundTag migrationData;

    public TrackTargetingBehaviour(SmartBlockEntity be, EdgePointType<T> edgePointType) {
        super(be);
        this.edgePointType = edgePointType;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public BlockPos getGlobalPosition() {
        return getPos().offset(targetTrack);
    }

    public Direction.AxisDirection getTargetDirection() {
        return targetDirection;
    }

    /** The first rail axis of the targeted track, or null when there is no track. */
    public Vec3 getTrackAxis() {
        Level level = getWorld();
        if (level == null)
            return null;
        BlockState state = level.getBlockState(getGlobalPosition());
        if (!(state.getBlock() instanceof ITrackBlock track))
            return null;
        List<Vec3> axes = track.getTrackAxes(level, getGlobalPosition(), state);
        return axes.isEmpty() ? null : axes.get(0);
    }

    /** The edge point in whichever graph holds it, or null. */
    public T getEdgePoint() {
        // Create.RAILWAYS is a fixed, non-null manager in Create; here a null one makes every
        // lookup give no point.
        if (id == null || Create.RAILWAYS == null)
            return null;
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            T point = graph.getPoint(edgePointType, id);
            if (point != null)
                return point;
        }
        return null;
    }

    /** Forgets the current point; the given saved point is placed again on the next tick. */
    public void invalidateEdgePoint(CompoundTag migrationData) {
        this.migrationData = migrationData;
        this.id = null;
    }

    @Override
    public void tick() {
        super.tick();
        Level level = getWorld();
        if (level == null || level.isClientSide || id != null && getEdgePoint() != null)
            return;
        T point = migrationData != null ? migrated(level) : created(level);
        migrationData = null;
        if (point == null)
            return;
        if (point instanceof SingleBlockEntityEdgePoint single) {
            single.blockEntityPos = getPos();
            single.blockEntityDimension = level.dimension();
        }
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            if (graph.locateNode(point.edgeLocation.getFirst()) != null) {
                graph.addPoint(edgePointType, point);
                id = point.getId();
                blockEntity.notifyUpdate();
                return;
            }
    }

    private T migrated(Level level) {
        T point = edgePointType.create();
        point.read(migrationData, level.registryAccess(), true, DimensionPalette.read(migrationData));
        return point.edgeLocation == null ? null : point;
    }

    private T created(Level level) {
        // The stored Bezier tag plays no part here: the point is always placed on the straight
        // track's first axis, whereas Create places it along the curve when a bezier is targeted.
        Vec3 axis = getTrackAxis();
        if (axis == null)
            return null;
        TrackGraphLocation location = TrackGraphHelper.getGraphLocationAt(level, getGlobalPosition(), targetDirection, axis);
        if (location == null)
            return null;
        T point = edgePointType.create();
        point.setId(id != null ? id : UUID.randomUUID());
        point.setLocation(location.edge, location.position);
        return point;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.put("TargetTrack", NbtUtils.writeBlockPos(targetTrack));
        nbt.putBoolean("TargetDirection", targetDirection == Direction.AxisDirection.POSITIVE);
        if (bezier != null)
            nbt.put("Bezier", bezier);
        if (id != null)
            nbt.putUUID("Id", id);
        if (migrationData != null && !clientPacket)
            nbt.put("Migrate", migrationData);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        targetTrack = NbtUtils.readBlockPos(nbt, "TargetTrack").orElse(BlockPos.ZERO);
        // A missing TargetDirection key reads as POSITIVE here; Create reads the plain boolean, so
        // a missing key gives NEGATIVE.
        targetDirection = !nbt.contains("TargetDirection") || nbt.getBoolean("TargetDirection")
            ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE;
        bezier = nbt.contains("Bezier") ? nbt.getCompound("Bezier") : null;
        id = nbt.hasUUID("Id") ? nbt.getUUID("Id") : null;
        if (nbt.contains("Migrate"))
            migrationData = nbt.getCompound("Migrate");
    }
}
