// Stand-in for Create: com.simibubi.create.content.trains.track.TrackTargetingBehaviour.
package com.simibubi.create.content.trains.track;

import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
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

/** Ties a block (station, signal) to an edge point on the track it targets. */
public class TrackTargetingBehaviour<T extends TrackEdgePoint> extends BlockEntityBehaviour {
    public static final BehaviourType<TrackTargetingBehaviour<?>> TYPE = new BehaviourType<>("track_targeting");

    private final EdgePointType<T> edgePointType;
    private BlockPos targetTrack = BlockPos.ZERO;
    private Direction targetDirection = Direction.NORTH;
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

    public Direction getTargetDirection() {
        return targetDirection;
    }

    /** The edge point in whichever graph holds it, or null. */
    public T getEdgePoint() {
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
        if (migrationData == null || getWorld() == null || getWorld().isClientSide)
            return;
        T point = edgePointType.create();
        point.read(migrationData, getWorld().registryAccess(), true, DimensionPalette.read(migrationData));
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            if (point.edgeLocation == null || graph.locateNode(point.edgeLocation.getFirst()) == null)
                continue;
            if (point instanceof SingleBlockEntityEdgePoint single) {
                single.blockEntityPos = getPos();
                single.blockEntityDimension = getWorld().dimension();
            }
            graph.addPoint(edgePointType, point);
            id = point.getId();
            break;
        }
        migrationData = null;
        blockEntity.notifyUpdate();
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.put("TargetTrack", NbtUtils.writeBlockPos(targetTrack));
        nbt.putInt("TargetDirection", targetDirection.get3DDataValue());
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
        targetDirection = Direction.from3DDataValue(nbt.getInt("TargetDirection"));
        bezier = nbt.contains("Bezier") ? nbt.getCompound("Bezier") : null;
        id = nbt.hasUUID("Id") ? nbt.getUUID("Id") : null;
        if (nbt.contains("Migrate"))
            migrationData = nbt.getCompound("Migrate");
    }
}
