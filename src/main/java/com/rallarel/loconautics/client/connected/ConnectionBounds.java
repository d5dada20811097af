package com.rallarel.loconautics.client.connected;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How large a connected structure may grow, one limit per axis.
 * <p>
 * Limits are counts: the number of blocks the structure may span along each axis.
 */
public record ConnectionBounds(int x, int y, int z) {

    /**
     * This still caps each axis at 64 blocks, so a search from any member stops there.
     */
    public static final ConnectionBounds UNBOUNDED = new ConnectionBounds(64, 64, 64);

    /** Flat only: up to three across on X and Z, one high. */
    public static final ConnectionBounds FLAT_3X3 = new ConnectionBounds(3, 1, 3);

    public int limit(Direction.Axis axis) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    /**
     * Whether {@code pos} may join the structure without spanning more than the bounds allow. Range is
     * measured between the structure's extremes rather than its anchor, so the shape is the same no
     * matter which member a search happened to start from.
     */
    public boolean fits(Collection<BlockPos> group, BlockPos pos) {
        // The candidate seeds the extremes, so an empty group always fits if every limit is at
        // least 1. A limit of 0 rejects everything.
        int minX = pos.getX(), maxX = minX;
        int minY = pos.getY(), maxY = minY;
        int minZ = pos.getZ(), maxZ = minZ;

        for (BlockPos member : group) {
            minX = Math.min(minX, member.getX());
            maxX = Math.max(maxX, member.getX());
            minY = Math.min(minY, member.getY());
            maxY = Math.max(maxY, member.getY());
            minZ = Math.min(minZ, member.getZ());
            maxZ = Math.max(maxZ, member.getZ());
        }

        // The span is max - min, and the block count is span + 1, hence the strict <. With limit
        // 3, members at x=0 and x=2 (span 2) fit, but adding x=3 gives span 3 and is rejected.
        return maxX - minX < x && maxY - minY < y && maxZ - minZ < z;
    }

    /** Group growth starting from the anchor itself. */
    public Set<BlockPos> group(ConnectedBlock block, BlockGetter level, BlockState state, BlockPos anchor) {
        // The search starts at the anchor, so the anchor is always a member.
        return group(block, level, state, anchor, anchor);
    }

    /**
     * Grows one connected structure from {@code from} without crossing a seam or exceeding the bounds.
     *
     * @param anchor the position connections are checked against
     */
    public Set<BlockPos> group(ConnectedBlock block, BlockGetter level, BlockState state, BlockPos anchor, BlockPos from) {
        // The start is copied as immutable because it is stored in a HashSet and a mutable
        // BlockPos could change underneath it.
        BlockPos start = from.immutable();
        Set<BlockPos> group = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        group.add(start);
        frontier.add(start);

        // This is a breadth-first flood. A position is enqueued only once, since it joins group
        // before entering frontier. Each fits call scans the whole group, so cost grows roughly
        // with the square of the size.
        while (!frontier.isEmpty()) {
            BlockPos current = frontier.poll();

            for (Direction dir : Direction.values()) {
                // A count of one on an axis can never contain a neighbour along it, so skip the axis.
                if (limit(dir.getAxis()) < 2) continue;

                BlockPos next = current.relative(dir);
                // The cheap set and bounds checks come before the world queries. Connection is
                // tested against the anchor, while the seam is tested between the adjacent pair
                // current and next.
                if (!group.contains(next) && fits(group, next)
                        && block.connectsTo(level, state, anchor, next)
                        && block.seamJoined(level, current, next)) {
                    group.add(next);
                    frontier.add(next);
                }
            }
        }

        // The result always contains from, even if from itself does not connect to the anchor.
        return group;
    }
}
