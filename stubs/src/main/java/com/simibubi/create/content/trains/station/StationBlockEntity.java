// Stand-in for Create: com.simibubi.create.content.trains.station.StationBlockEntity.
package com.simibubi.create.content.trains.station;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/** The station block: it targets a track, holds the station there and runs train assembly mode. */
public class StationBlockEntity extends SmartBlockEntity {
    public static final WorldAttached<Map<BlockPos, BoundingBox>> assemblyAreas = new WorldAttached<>(w -> new HashMap<>());

    public TrackTargetingBehaviour<GlobalStation> edgePoint;
    public Component lastDisassembledTrainName;
    public int lastDisassembledMapColorIndex;
    protected Direction assemblyDirection;

    public StationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        edgePoint = new TrackTargetingBehaviour<>(this, EdgePointType.STATION);
        behaviours.add(edgePoint);
    }

    public GlobalStation getStation() {
        return edgePoint.getEdgePoint();
    }

    public boolean isAssembling() {
        return getBlockState().hasProperty(StationBlock.ASSEMBLING) && getBlockState().getValue(StationBlock.ASSEMBLING);
    }

    /**
     * Works out the direction trains assemble in (along the targeted track, away from where the station
     * faces) and the assembly area behind the station.
     */
    public void refreshAssemblyInfo() {
        Vec3 axis = edgePoint.getTrackAxis();
        if (level == null || axis == null) {
            assemblyDirection = null;
            return;
        }
        double sign = edgePoint.getTargetDirection() == Direction.AxisDirection.POSITIVE ? -1 : 1;
        assemblyDirection = Direction.getNearest(axis.x * sign, 0, axis.z * sign);
        BlockPos track = edgePoint.getGlobalPosition();
        BlockPos end = track.relative(assemblyDirection, 64);
        BoundingBox area = new BoundingBox(Math.min(track.getX(), end.getX()), track.getY(), Math.min(track.getZ(), end.getZ()),
            Math.max(track.getX(), end.getX()), track.getY(), Math.max(track.getZ(), end.getZ()));
        assemblyAreas.get(level).put(getBlockPos(), area);
    }

    public Direction getAssemblyDirection() {
        if (assemblyDirection == null)
            refreshAssemblyInfo();
        return assemblyDirection;
    }

    public void exitAssemblyMode() {
        if (level == null || !isAssembling())
            return;
        level.setBlock(getBlockPos(), getBlockState().setValue(StationBlock.ASSEMBLING, false), 3);
        assemblyAreas.get(level).remove(getBlockPos());
        GlobalStation station = getStation();
        if (station != null)
            station.assembling = false;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (lastDisassembledTrainName != null)
            tag.putString("PrevTrainName", lastDisassembledTrainName.getString());
        tag.putInt("PrevTrainColor", lastDisassembledMapColorIndex);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        lastDisassembledTrainName = tag.contains("PrevTrainName") ? Component.literal(tag.getString("PrevTrainName")) : null;
        lastDisassembledMapColorIndex = tag.getInt("PrevTrainColor");
        super.read(tag, registries, clientPacket);
    }
}
