// Stand-in for Create's portal track: a track end laid against a nether portal is linked, through the portal, to a track end on the far side.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A straight track whose end runs into a nether portal: the portal's twin in the other dimension
 * (at the position scaled by 8, the nearest portal block within {@link #SEARCH}, else a new portal
 * built there) gets a track leaving it the same way, and the graph joins the two track ends with an
 * edge between the dimensions.
 */
public final class TrackPortals {
    /** How far around the scaled position a portal on the far side is looked for. */
    private static final int SEARCH = 16;

    private TrackPortals() {
    }

    /** Links each end of the track at pos that runs into a portal to the far side. */
    public static void link(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof TrackBlock track))
            return;
        for (Vec3 axis : track.getTrackAxes(level, pos, state)) {
            Direction along = Direction.getNearest(axis.x, axis.y, axis.z);
            if (axis.y != 0 || along.getAxis().isVertical() || Math.abs(axis.x) > 0 && Math.abs(axis.z) > 0)
                continue;
            for (Direction into : new Direction[] {along, along.getOpposite()})
                linkThrough(level, pos, state, into);
        }
    }

    private static void linkThrough(ServerLevel level, BlockPos pos, BlockState state, Direction into) {
        BlockPos portal = pos.relative(into);
        BlockState inside = level.getBlockState(portal);
        if (!(inside.getBlock() instanceof NetherPortalBlock) || inside.getValue(NetherPortalBlock.AXIS) == into.getAxis())
            return;
        ServerLevel far = level.getServer().getLevel(level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        if (far == null)
            return;
        double scale = level.dimension() == Level.NETHER ? 8 : 1 / 8.0;
        BlockPos target = BlockPos.containing(portal.getX() * scale, portal.getY(), portal.getZ() * scale);
        Direction.Axis axis = inside.getValue(NetherPortalBlock.AXIS);
        BlockPos farPortal = findPortal(far, target, into, axis);
        if (farPortal == null)
            farPortal = buildPortal(far, target, axis);
        BlockPos exit = farPortal.relative(into);
        if (!(far.getBlockState(exit).getBlock() instanceof TrackBlock))
            far.setBlock(exit, state, 3);

        TrackGraph graph = TrackPropagator.onRailAdded(level, pos, state);
        TrackGraph farGraph = TrackPropagator.onRailAdded(far, exit, far.getBlockState(exit));
        if (graph == null || farGraph == null)
            return;
        if (farGraph != graph) {
            farGraph.transferAll(graph);
            Create.RAILWAYS.trackNetworks.remove(farGraph.id);
        }
        TrackNode near = graph.locateNode(end(level.dimension(), pos, into));
        TrackNode other = graph.locateNode(end(far.dimension(), exit, into.getOpposite()));
        if (near == null || other == null || graph.getConnection(Couple.create(near, other)) != null)
            return;
        graph.putConnection(near, other, new TrackEdge(near, other, null, track(state).getMaterial()));
        graph.putConnection(other, near, new TrackEdge(other, near, null, track(state).getMaterial()));
        graph.markDirty();
    }

    private static TrackBlock track(BlockState state) {
        return (TrackBlock) state.getBlock();
    }

    /** The node at the face of the track block at pos toward side. */
    private static TrackNodeLocation end(ResourceKey<Level> dimension, BlockPos pos, Direction side) {
        return new TrackNodeLocation(pos.getX() + .5 + side.getStepX() * .5, pos.getY(), pos.getZ() + .5 + side.getStepZ() * .5)
            .in(dimension);
    }

    /**
     * The bottom block, lying along axis, of the portal nearest the target; one with track already
     * leaving it toward {@code into} first.
     */
    private static BlockPos findPortal(ServerLevel level, BlockPos target, Direction into, Direction.Axis axis) {
        BlockPos best = null;
        boolean bestTracked = false;
        double bestDistance = Double.MAX_VALUE;
        // The search covers only a cube reaching 16 blocks out from the scaled position, whichever
        // dimension it runs in. Vanilla's portal search reaches 128 blocks when the destination is
        // the overworld.
        for (BlockPos at : BlockPos.betweenClosed(target.offset(-SEARCH, -SEARCH, -SEARCH), target.offset(SEARCH, SEARCH, SEARCH))) {
            BlockState state = level.getBlockState(at);
            if (!(state.getBlock() instanceof NetherPortalBlock) || state.getValue(NetherPortalBlock.AXIS) != axis
                || level.getBlockState(at.below()).getBlock() instanceof NetherPortalBlock)
                continue;
            boolean tracked = level.getBlockState(at.relative(into)).getBlock() instanceof TrackBlock;
            double distance = at.distSqr(target);
            if (best == null || tracked && !bestTracked || tracked == bestTracked && distance < bestDistance) {
                best = at.immutable();
                bestTracked = tracked;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** An obsidian frame around a portal two wide and three high along axis; returns its bottom portal block at target. */
    private static BlockPos buildPortal(ServerLevel level, BlockPos target, Direction.Axis axis) {
        // The frame and portal blocks are written straight over whatever stands at the target.
        // Vanilla's portal creation first looks for open ground and may add a platform under a new
        // portal.
        Direction side = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        for (int w = -1; w <= 2; w++)
            for (int h = -1; h <= 3; h++) {
                BlockPos at = target.relative(side, w).above(h);
                boolean frame = w == -1 || w == 2 || h == -1 || h == 3;
                level.setBlock(at, frame ? Blocks.OBSIDIAN.defaultBlockState()
                    : Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis), 2);
            }
        return target;
    }
}
