package com.rallarel.loconautics.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

/**
 * A straight run of blocks along one axis: its anchor, its axis and the
 * positions it covers.
 */
public final class BlockRun {

    /** Upper bound for any run walk, a belt against an unbounded scan. */
    private static final int RUN_SCAN_MAX = 256;

    private BlockRun() {
    }

    /**
     * The block the tagged run through pos is keyed by: the walk back along the
     * negative side of the run's axis, wrapped every max blocks. pos itself when
     * it is not tagged.
     */
    public static BlockPos anchor(BlockGetter level, BlockPos pos, TagKey<Block> tag, int max) {
        if (!level.getBlockState(pos).is(tag)) {
            return pos.immutable();
        }
        return anchor(pos, at -> level.getBlockState(at).is(tag), max);
    }

    /** The same rule over any membership predicate, on the live run's long axis. */
    public static BlockPos anchor(BlockPos pos, Predicate<BlockPos> member, int max) {
        if (!member.test(pos)) {
            return pos.immutable();
        }
        return anchor(pos, member, dominantAxis(pos, member, max), max);
    }

    /** The same rule on a stated axis, for callers that already know the axis the run lies on. */
    public static BlockPos anchor(BlockPos pos, Predicate<BlockPos> member, Direction.Axis axis, int max) {
        if (!member.test(pos)) {
            return pos.immutable();
        }
        Direction back = Direction.get(Direction.AxisDirection.NEGATIVE, axis);
        int steps = 0;
        // Counts the members behind pos, not pos itself. The walk stops at RUN_SCAN_MAX even when
        // the run goes on, so the wrap below counts from that point.
        for (BlockPos at = pos.relative(back); steps < RUN_SCAN_MAX && member.test(at); at = at.relative(back)) {
            steps++;
        }
        // The anchors fall every max blocks from the run's negative end. With max 4 and the run
        // starting at x=0, pos x=6 gives 6 steps, 6%4=2, so the anchor is x=4. A max of zero
        // throws ArithmeticException.
        return pos.relative(back, steps % max).immutable();
    }

    /**
     * The axis the tagged run through pos lies along, picked by comparing how far
     * the run reaches each way. A tie keeps X.
     */
    public static Direction.Axis dominantAxis(BlockGetter level, BlockPos pos, TagKey<Block> tag, int max) {
        return dominantAxis(pos, at -> level.getBlockState(at).is(tag), max);
    }

    /** The same pick over any membership predicate. */
    public static Direction.Axis dominantAxis(BlockPos pos, Predicate<BlockPos> member, int max) {
        // Only X and Z are compared, so a vertical run never reports Y.
        int alongX = reach(pos, Direction.WEST, member, max) + reach(pos, Direction.EAST, member, max);
        int alongZ = reach(pos, Direction.NORTH, member, max) + reach(pos, Direction.SOUTH, member, max);
        // Strict comparison, so a lone block with no neighbours also resolves to X.
        return alongZ > alongX ? Direction.Axis.Z : Direction.Axis.X;
    }

    /**
     * The contiguous run through pos, from its negative end forward. Empty when
     * pos is not a member. The run is capped at max+1 blocks.
     */
    public static List<BlockPos> line(BlockGetter level, BlockPos pos, TagKey<Block> tag, int max) {
        return line(pos, at -> level.getBlockState(at).is(tag), max);
    }

    /** The same walk over any membership predicate. */
    public static List<BlockPos> line(BlockPos pos, Predicate<BlockPos> member, int max) {
        if (!member.test(pos)) {
            return List.of();
        }
        // The forward walk is bounded by max+1 and the backward walk by max. On a longer run,
        // start lies at most max behind pos, so pos stays in the run.
        int scanLimit = max + 1;
        Direction back = Direction.get(
                Direction.AxisDirection.NEGATIVE,
                dominantAxis(pos, member, max));
        Direction forward = back.getOpposite();
        List<BlockPos> found = new ArrayList<>();
        BlockPos start = pos.immutable();
        int i = 0;
        while (i < max && member.test(start.relative(back))) {
            start = start.relative(back);
            i++;
        }
        BlockPos at = start;
        while (member.test(at) && found.size() < scanLimit) {
            found.add(at.immutable());
            at = at.relative(forward);
        }
        return found;
    }

    /** The positive or negative face of an axis. */
    public static Direction axisSide(Direction.Axis axis, boolean positive) {
        return Direction.get(
                positive ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE, axis);
    }

    /**
     * Counts the members strictly beyond pos in dir. The check lets count reach max+1: with max 2
     * and five members east, this returns 3.
     */
    private static int reach(BlockPos pos, Direction dir, Predicate<BlockPos> member, int max) {
        int count = 0;
        BlockPos at = pos.relative(dir);
        while (count <= max && member.test(at)) {
            count++;
            at = at.relative(dir);
        }
        return count;
    }
}
