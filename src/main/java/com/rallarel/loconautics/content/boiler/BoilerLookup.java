/*
 * Walks breadth-first from start through boiler body blocks until a firebox with a known
 * controller turns up, and returns that controller's position. A firebox counts when it is the
 * current block, a direct neighbour, or one block to the side of a neighbour along the current
 * body's axis. Bodies with an axis spread only along it, while bodies without one spread in all
 * six directions. controllerFor turns the position into the firebox block entity, on the server
 * only.
 */
package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.content.boiler.barrel.BarrelPipeConnector;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.boiler.firebox.FireboxGroups;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the firebox controller reachable from a block by walking through
 * connected boiler body blocks.
 */
public final class BoilerLookup {
    private BoilerLookup() {
    }

    @Nullable
    public static BlockPos controllerPos(Level level, BlockPos start) {
        Set<BlockPos> seen = new HashSet<>();
        Queue<BlockPos> frontier = new ArrayDeque<>();
        seen.add(start);
        frontier.add(start);

        // seen also holds queued positions, so the search stops once more than MAX_BODY_BLOCKS
        // cells have been reached and then returns null.
        while (!frontier.isEmpty() && seen.size() <= BoilerMultiblockValidator.MAX_BODY_BLOCKS) {
            BlockPos current = frontier.poll();
            BlockState currentState = level.getBlockState(current);
            // Covers start itself being a firebox.
            if (currentState.is(BoilerTags.BOILER_FIREBOX)) {
                BlockPos owner = FireboxGroups.controllerOf(level, current);
                if (owner != null) return owner;
            }

            Direction.Axis axis = BarrelPipeConnector.bodyAxis(currentState);
            for (Direction dir : Direction.values()) {
                BlockPos next = current.relative(dir);
                BlockState state = level.getBlockState(next);
                if (state.is(BoilerTags.BOILER_FIREBOX)) {
                    BlockPos owner = FireboxGroups.controllerOf(level, next);
                    if (owner != null) return owner;
                    // A firebox neighbour with no controller is never queued or checked further.
                    continue;
                }
                // Only neighbours along the body axis get the sideways check, which finds a
                // firebox offset one block beside the run's end.
                if (axis != null && dir.getAxis() == axis && offsetFirebox(level, next, dir) != null) {
                    return offsetFirebox(level, next, dir);
                }
                if (state.is(BoilerTags.BOILER_BODY)
                    && (axis == null || dir.getAxis() == axis)
                    && seen.add(next))
                    frontier.add(next);
            }
        }
        return null;
    }

    @Nullable
    public static FireboxBlockEntity controllerFor(Level level, BlockPos start) {
        // On the client this always returns null, and no search runs.
        if (level.isClientSide) return null;
        BlockPos pos = controllerPos(level, start);
        return pos != null && level.getBlockEntity(pos) instanceof FireboxBlockEntity be ? be : null;
    }

    @Nullable
    private static BlockPos offsetFirebox(Level level, BlockPos end, Direction along) {
        for (Direction side : Direction.values()) {
            if (side.getAxis() == along.getAxis()) continue;
            BlockPos beside = end.relative(side);
            if (level.getBlockState(beside).is(BoilerTags.BOILER_FIREBOX)) {
                BlockPos owner = FireboxGroups.controllerOf(level, beside);
                if (owner != null) return owner;
            }
        }
        return null;
    }
}
