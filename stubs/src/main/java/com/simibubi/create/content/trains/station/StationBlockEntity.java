// Stand-in for Create: com.simibubi.create.content.trains.station.StationBlockEntity.
package com.simibubi.create.content.trains.station;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
    protected int bogeyCount;
    protected boolean trainPresent;
    protected boolean trainCanDisassemble;
    protected AssemblyException lastException;
    protected int failedCarriageIndex = -1;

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

    /**
     * Notes whether a train stands here and may be taken apart (standing still); while assembling,
     * counts the bogeys on the assembly line, and clients are told the count.
     */
    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide && isAssembling()) {
            int counted = bogeyCount;
            refreshAssemblyInfo();
            if (counted != bogeyCount)
                notifyUpdate();
        }
        GlobalStation station = getStation();
        Train present = station == null ? null : station.getPresentTrain();
        trainPresent = present != null;
        // Create asks the train itself whether it can be taken apart, which checks more than its
        // speed. This stub counts any train standing still here as able.
        trainCanDisassemble = present != null && present.speed == 0;
    }

    /** Shows an assembly error (null clears it); carriage is the 1-based car it concerns, -1 for none. */
    protected void exception(AssemblyException exception, int carriage) {
        lastException = exception;
        failedCarriageIndex = carriage;
        notifyUpdate();
    }

    public AssemblyException getLastAssemblyException() {
        return lastException;
    }

    /**
     * Assembles the bogeys on the assembly line into a Create train standing at this station. Each
     * carriage's contraption is collected from its first bogey; a second bogey glued on to it
     * carries the carriage's other end, else the carriage rides one bogey. Each bogey's wheel
     * points sit on the track below it, and carriages are spaced as they stand. The carriages'
     * blocks go into the train.
     */
    public void assemble(UUID playerUUID) {
        refreshAssemblyInfo();
        GlobalStation station = getStation();
        if (assemblyDirection == null || station == null || bogeyCount == 0) {
            exception(new AssemblyException(Component.translatable("create.train_assembly.no_bogeys")), -1);
            return;
        }
        Vec3 axis = edgePoint.getTrackAxis();
        List<BlockPos> bogeys = bogeysOnAssemblyLine();
        List<Carriage> carriages = new ArrayList<>();
        List<CarriageContraption> contraptions = new ArrayList<>();
        List<Integer> spacing = new ArrayList<>();
        List<BlockPos> taken = new ArrayList<>();
        TrackGraph graph = null;
        BlockPos previous = null;
        for (BlockPos pos : bogeys) {
            if (taken.contains(pos))
                continue;
            int number = carriages.size() + 1;
            CarriageContraption contraption = new CarriageContraption(assemblyDirection);
            try {
                contraption.assemble(level, pos);
            } catch (AssemblyException e) {
                exception(e, number);
                return;
            }
            List<BlockPos> others = new ArrayList<>();
            for (BlockPos offset : contraption.getOtherBogeys())
                if (bogeys.contains(pos.offset(offset)))
                    others.add(pos.offset(offset));
            if (others.size() > 1) {
                exception(new AssemblyException(Component.translatable("create.train_assembly.too_many_bogeys", number)), number);
                return;
            }
            BlockPos second = others.isEmpty() ? null : others.get(0);
            CarriageBogey lead = bogeyAt(pos, axis, number);
            CarriageBogey trail = second == null ? null : bogeyAt(second, axis, number);
            if (lead == null || second != null && trail == null)
                return;
            graph = graphOf(pos, axis);
            Carriage carriage = new Carriage(lead, trail, second == null ? 0 : (int) Math.round(Math.sqrt(pos.distSqr(second))));
            carriage.setContraption(level, contraption);
            carriages.add(carriage);
            contraptions.add(contraption);
            if (previous != null)
                spacing.add((int) Math.round(Math.sqrt(pos.distSqr(previous))));
            previous = second == null ? pos : second;
            if (second != null)
                taken.add(second);
        }
        // Create refuses to assemble a train that has no train controls; this stub makes no such
        // check.
        Train train = new Train(UUID.randomUUID(), playerUUID, graph, carriages, spacing, false, lastDisassembledMapColorIndex);
        if (lastDisassembledTrainName != null)
            train.name = lastDisassembledTrainName;
        lastDisassembledTrainName = null;
        train.currentStation = station.id;
        station.reserveFor(train);
        // Create adds the train through its railway manager and announces it to clients. This stub
        // only puts it in the trains map, so clients are not told.
        Create.RAILWAYS.trains.put(train.id, train);
        for (CarriageContraption contraption : contraptions)
            for (BlockPos local : contraption.getBlocks().keySet())
                level.removeBlock(local.offset(contraption.anchor), false);
        exception(null, -1);
        exitAssemblyMode();
    }

    /** The graph under the bogey at pos. */
    private TrackGraph graphOf(BlockPos pos, Vec3 axis) {
        TrackGraphLocation location = TrackGraphHelper.getGraphLocationAt(level, pos.below(), Direction.AxisDirection.POSITIVE, axis);
        return location == null ? null : location.graph;
    }

    /**
     * The bogey at pos with its two wheel points on the track below it, half its wheel spacing
     * either side; null (and the error shown) when it is not on track.
     */
    private CarriageBogey bogeyAt(BlockPos pos, Vec3 axis, int carriage) {
        TrackGraphLocation location = TrackGraphHelper.getGraphLocationAt(level, pos.below(), Direction.AxisDirection.POSITIVE, axis);
        if (location == null || !(level.getBlockState(pos).getBlock() instanceof AbstractBogeyBlock<?> type)) {
            exception(new AssemblyException(Component.translatable("create.train_assembly.bogey_not_on_track", carriage)), carriage);
            return null;
        }
        TrackGraph graph = location.graph;
        TrackNode node1 = graph.locateNode(location.edge.getFirst());
        TrackNode node2 = graph.locateNode(location.edge.getSecond());
        TrackEdge edge = graph.getConnection(Couple.create(node1, node2));
        double half = type.getWheelPointSpacing() / 2;
        CompoundTag data = level.getBlockEntity(pos) instanceof AbstractBogeyBlockEntity be ? be.getBogeyData() : null;
        // Both wheel points are clamped to this one edge, whereas Create travels them along the
        // graph past the edge's ends. Near a node, a bogey's points therefore end up closer
        // together than its wheel spacing.
        return new CarriageBogey(type, false, data,
            new TravellingPoint(node1, node2, edge, Math.min(edge.getLength(), location.position + half), false),
            new TravellingPoint(node1, node2, edge, Math.max(0, location.position - half), false));
    }

    /** The bogeys standing on the track of the assembly area, nearest the station first. */
    private List<BlockPos> bogeysOnAssemblyLine() {
        List<BlockPos> bogeys = new ArrayList<>();
        BoundingBox area = assemblyAreas.get(level).get(getBlockPos());
        if (area == null)
            return bogeys;
        for (BlockPos track : BlockPos.betweenClosed(new BlockPos(area.minX(), area.minY(), area.minZ()), new BlockPos(area.maxX(), area.maxY(), area.maxZ())))
            if (level.getBlockState(track.above()).getBlock() instanceof AbstractBogeyBlock)
                bogeys.add(track.above().immutable());
        BlockPos from = edgePoint.getGlobalPosition();
        bogeys.sort(Comparator.comparingDouble(pos -> pos.distSqr(from)));
        return bogeys;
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
        // Create walks the track block by block in this direction and stops where the track is no
        // longer straight along the axis, up to a configured length. This stub takes a fixed
        // 64-block strip whatever lies there.
        BlockPos end = track.relative(assemblyDirection, 64);
        BoundingBox area = new BoundingBox(Math.min(track.getX(), end.getX()), track.getY(), Math.min(track.getZ(), end.getZ()),
            Math.max(track.getX(), end.getX()), track.getY(), Math.max(track.getZ(), end.getZ()));
        assemblyAreas.get(level).put(getBlockPos(), area);
        bogeyCount = bogeysOnAssemblyLine().size();
    }

    public Direction getAssemblyDirection() {
        if (assemblyDirection == null)
            refreshAssemblyInfo();
        return assemblyDirection;
    }

    /** Switches the station into assembly mode while it stands on the graph and no train is at it. */
    public boolean enterAssemblyMode(ServerPlayer sender) {
        GlobalStation station = getStation();
        // Create also refuses assembly mode when the targeted track does not run along a single
        // axis, for example diagonal track. This stub does not check the track's shape.
        if (level == null || isAssembling() || station == null || station.getPresentTrain() != null)
            return false;
        level.setBlock(getBlockPos(), getBlockState().setValue(StationBlock.ASSEMBLING, true), 3);
        station.assembling = true;
        refreshAssemblyInfo();
        return true;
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
        if (clientPacket)
            tag.putInt("BogeyCount", bogeyCount);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        lastDisassembledTrainName = tag.contains("PrevTrainName") ? Component.literal(tag.getString("PrevTrainName")) : null;
        lastDisassembledMapColorIndex = tag.getInt("PrevTrainColor");
        if (clientPacket)
            bogeyCount = tag.getInt("BogeyCount");
        super.read(tag, registries, clientPacket);
    }
}
