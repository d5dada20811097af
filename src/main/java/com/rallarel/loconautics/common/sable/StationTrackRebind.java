package com.rallarel.loconautics.common.sable;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Re-targets stations and other single block entity edge points at a track that
 * was moved. The edge points on the old track are collected while the graph still
 * holds it, and their targeting behaviour is rewritten on the next server tick.
 */
@EventBusSubscriber(modid = "loconautics")
public final class StationTrackRebind {
    private StationTrackRebind() {}

    private static final String TARGET_TRACK_KEY = "TargetTrack";
    private static final String BEZIER_KEY = "Bezier";
    private static final String BEZIER_CURVE_KEY = "Key";

    /**
     * Each entry pairs a level with an edge point block entity position in that level.
     */
    private record Pending(ServerLevel level, BlockPos station) {}

    /** Edge point block entities to rebind on the next server tick. */
    private static final List<Pending> PENDING = new ArrayList<>();
    /** Old to new position of each moved track block, cleared every server tick. */
    private static final Map<BlockPos, BlockPos> MOVED = new HashMap<>();

    /**
     * Records the move of {@code oldTrack} and queues the edge points on the edges
     * connected to it. Must run while the track graph still holds the old track.
     */
    public static void capture(ServerLevel level, BlockPos oldTrack, BlockPos newTrack) {
        // The move is recorded before the block check, so a rebind can find it even when no edge
        // points are queued from here.
        MOVED.put(oldTrack.immutable(), newTrack.immutable());
        BlockState state = level.getBlockState(oldTrack);
        if (!(state.getBlock() instanceof TrackBlock track)) {
            return;
        }
        // An edge point can be reached from several ends and graphs. seen keeps one entry per
        // block entity for each capture call.
        Set<BlockPos> seen = new HashSet<>();
        for (TrackNodeLocation.DiscoveredLocation end : track.getConnected(level, oldTrack, state, false, null)) {
            for (TrackGraph graph : Create.RAILWAYS.getGraphs(level, end)) {
                TrackNode node = graph.locateNode(end);
                for (TrackEdge edge : graph.getConnectionsFrom(node).values()) {
                    for (TrackEdgePoint point : edge.getEdgeData().getPoints()) {
                        // Only points whose block entity lives in this level are queued, since
                        // rebind looks the block entity up in that level.
                        if (point instanceof SingleBlockEntityEdgePoint single
                            && level.dimension().equals(single.getBlockEntityDimension())
                            && seen.add(single.getBlockEntityPos())) {
                            PENDING.add(new Pending(level, single.getBlockEntityPos().immutable()));
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // MOVED is cleared at the end of every server tick. A capture is therefore only honoured
        // by the Post phase of the tick it ran in.
        if (PENDING.isEmpty()) {
            MOVED.clear();
            return;
        }
        // The queue is copied and then cleared, so anything queued during rebinding goes into the
        // next tick's list instead of the one being iterated.
        // A block entity queued by several capture calls is rebound only once.
        List<Pending> work = List.copyOf(new LinkedHashSet<>(PENDING));
        PENDING.clear();
        for (Pending pending : work) {
            rebind(pending);
        }
        MOVED.clear();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void rebind(Pending pending) {
        TrackTargetingBehaviour<?> target = BlockEntityBehaviour.get(pending.level(), pending.station(), TrackTargetingBehaviour.TYPE);
        if (target == null) {
            return;
        }
        // Only targets that still point at a moved track need rebinding
        BlockPos oldTrack = target.getGlobalPosition();
        BlockPos newTrack = MOVED.get(oldTrack);
        if (newTrack == null) {
            return;
        }

        HolderLookup.Provider registries = pending.level().registryAccess();
        CompoundTag tag = new CompoundTag();
        // The behaviour is rewritten by writing it to a tag, editing the tag and reading it back.
        target.write(tag, registries, false);
        // TargetTrack is stored relative to the block entity. A station at 10 64 10 with its new
        // track at 12 64 10 stores 2 0 0.
        tag.put(TARGET_TRACK_KEY, NbtUtils.writeBlockPos(newTrack.subtract(pending.station())));
        if (tag.contains(BEZIER_KEY)) {
            CompoundTag bezier = tag.getCompound(BEZIER_KEY);
            BlockPos curve = NBTHelper.readBlockPos(bezier, BEZIER_CURVE_KEY);
            // The curve key is shifted by the same offset as the track.
            bezier.put(BEZIER_CURVE_KEY, NbtUtils.writeBlockPos(curve.offset(newTrack.subtract(oldTrack))));
        }
        target.read(tag, registries, false);
        // Sync the new target to clients
        target.blockEntity.notifyUpdate();
    }
}
