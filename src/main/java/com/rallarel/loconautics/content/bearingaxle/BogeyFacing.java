package com.rallarel.loconautics.content.bearingaxle;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Bogey facing helpers: resolves a bogey's axis (see {@link AbstractBogeyBlock}) to a heading.
 */
public final class BogeyFacing {

    private BogeyFacing() {}

    /** The bogey's axis, or {@code null} when {@code state} isn't a bogey. */
    @Nullable
    public static Direction.Axis axisOf(BlockState state) {
        // The hasProperty check keeps getValue from throwing on a bogey block without AXIS. Such a
        // block counts as no bogey.
        if (state.getBlock() instanceof AbstractBogeyBlock && state.hasProperty(AbstractBogeyBlock.AXIS)) {
            return state.getValue(AbstractBogeyBlock.AXIS);
        }
        return null;
    }

    /** The default heading along the bogey axis: X -> east, Z -> south. */
    @Nullable
    public static Direction defaultFront(BlockState state) {
        Direction.Axis axis = axisOf(state);
        if (axis == null) return null;
        return axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
    }

    /** The facing override along the bogey axis, else the bogey's default; {@code null} for a non-bogey. */
    @Nullable
    public static Direction front(BlockState state, @Nullable Direction override) {
        Direction.Axis axis = axisOf(state);
        if (axis == null) return null;
        // An override on the other axis is ignored. Example: axis X with override NORTH gives
        // EAST.
        return override != null && override.getAxis() == axis ? override : defaultFront(state);
    }

    /** Whether {@code state} is a bogey and {@code side} lies along its axis. */
    public static boolean onAxis(BlockState state, Direction side) {
        Direction.Axis axis = axisOf(state);
        // A non-bogey never matches, whatever the side.
        return axis != null && side.getAxis() == axis;
    }
}
