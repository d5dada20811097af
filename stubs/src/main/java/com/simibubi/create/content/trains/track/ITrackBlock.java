// Stand-in for Create: com.simibubi.create.content.trains.track.ITrackBlock.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A block trains run on: its rail axes, where its graph nodes are, and how bogeys sit on it. */
public interface ITrackBlock {
    List<Vec3> getTrackAxes(BlockGetter world, BlockPos pos, BlockState state);

    Vec3 getUpNormal(BlockGetter world, BlockPos pos, BlockState state);

    BlockState getBogeyAnchor(BlockGetter world, BlockPos pos, BlockState state);

    TrackMaterial getMaterial();

    default double getElevationAtCenter(BlockGetter world, BlockPos pos, BlockState state) {
        return 0;
    }

    /** The rail axis nearest the look direction, and which way along it the look points. */
    default Pair<Vec3, Direction.AxisDirection> getNearestTrackAxis(BlockGetter world, BlockPos pos, BlockState state,
                                                                    Vec3 lookVec) {
        Vec3 best = null;
        double bestDot = -1;
        for (Vec3 axis : getTrackAxes(world, pos, state)) {
            double dot = Math.abs(axis.normalize().dot(lookVec));
            if (best == null || dot > bestDot) {
                best = axis;
                bestDot = dot;
            }
        }
        if (best == null)
            return null;
        return Pair.of(best, best.dot(lookVec) < 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
    }

    /** The node locations at the two ends of each rail axis of this block. */
    Collection<TrackNodeLocation.DiscoveredLocation> getConnected(BlockGetter world, BlockPos pos, BlockState state,
                                                                  boolean linear, TrackNodeLocation connectedTo);

    /** The node locations of the tracks in the blocks around a node location, reached from it. */
    static Collection<TrackNodeLocation.DiscoveredLocation> walkConnectedTracks(BlockGetter world, TrackNodeLocation location,
                                                                                boolean linear) {
        List<TrackNodeLocation.DiscoveredLocation> out = new ArrayList<>();
        for (BlockPos pos : location.allAdjacent()) {
            BlockState state = world.getBlockState(pos);
            if (state.getBlock() instanceof ITrackBlock track)
                out.addAll(track.getConnected(world, pos, state, linear, location));
        }
        return out;
    }
}
