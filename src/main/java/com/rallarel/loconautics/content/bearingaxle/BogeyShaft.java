package com.rallarel.loconautics.content.bearingaxle;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * The "shafted" upgrade state of a bogey and the kinetic helpers for a shaft running through it.
 */
public final class BogeyShaft {

    /** On ⇒ a shaft runs through the bogey. */
    public static final BooleanProperty SHAFTED = BooleanProperty.create("shafted");

    private BogeyShaft() {}

    public static boolean isShafted(BlockState state) {
        // A state without the property counts as unshafted, so getValue is never reached for it.
        return state.hasProperty(SHAFTED) && state.getValue(SHAFTED);
    }

    /**
     * Does {@code bogey} carry a through-shaft along {@code along} — i.e. is it shafted and its
     * {@link BlockStateProperties#HORIZONTAL_AXIS} matches that direction's axis?
     */
    public static boolean passes(BlockGetter level, BlockPos bogey, Direction along) {
        BlockState state = level.getBlockState(bogey);
        // Assumes every shafted state also has HORIZONTAL_AXIS. Otherwise getValue throws.
        return isShafted(state)
                && state.getValue(BlockStateProperties.HORIZONTAL_AXIS) == along.getAxis();
    }

    /**
     * Breaks the kinetic link between the two blocks on either side of {@code bogey} along
     * {@code axis} and makes both re-evaluate their speed. No-op on the client.
     */
    public static void relink(Level level, BlockPos bogey, Direction.Axis axis) {
        if (level.isClientSide) return;
        // Example: axis X puts plusPos to the east and minusPos to the west.
        Direction plus = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        BlockPos plusPos = bogey.relative(plus);
        BlockPos minusPos = bogey.relative(plus.getOpposite());
        KineticBlockEntity plusEnd = kinetic(level, plusPos);
        KineticBlockEntity minusEnd = kinetic(level, minusPos);
        // Checked both ways, since either end may be the source of the other. Only a link that
        // actually runs through the bogey is detached.
        dropLink(plusEnd, minusEnd, minusPos);
        dropLink(minusEnd, plusEnd, plusPos);
        // Set even when no link was dropped, so both ends recompute their speed after the bogey
        // changes.
        if (plusEnd != null) plusEnd.updateSpeed = true;
        if (minusEnd != null) minusEnd.updateSpeed = true;
    }

    /**
     * The kinetic block beside {@code bogey} along {@code axis} whose shaft faces into the bogey,
     * preferring one that rotates; {@code null} when there is none.
     */
    @Nullable
    public static KineticBlockEntity endpoint(Level level, BlockPos bogey, Direction.Axis axis) {
        KineticBlockEntity idle = null;
        // When neither end rotates, the later side in this loop overwrites the earlier one in
        // idle.
        for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
            Direction side = Direction.get(sign, axis);
            BlockPos endPos = bogey.relative(side);
            KineticBlockEntity kbe = kinetic(level, endPos);
            if (kbe == null || !(kbe.getBlockState().getBlock() instanceof IRotate rot)
                    || !rot.hasShaftTowards(level, endPos, kbe.getBlockState(), side.getOpposite())) continue;
            if (kbe.getSpeed() != 0f) return kbe;   // rotating shaft wins
            idle = kbe;
        }
        return idle;
    }

    /** The kinetic block entity at {@code pos}, or {@code null}. */
    @Nullable
    private static KineticBlockEntity kinetic(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof KineticBlockEntity kbe ? kbe : null;
    }

    /** Detaches {@code source} when {@code end} takes its rotation from {@code sourcePos}. */
    private static void dropLink(@Nullable KineticBlockEntity end, @Nullable KineticBlockEntity source, BlockPos sourcePos) {
        // hasSource is checked before source is read.
        if (end != null && source != null && end.hasSource() && end.source.equals(sourcePos)) {
            source.detachKinetics();
        }
    }

    /**
     * Whether {@code be} takes its rotation from {@code far}, or the kinetic block at {@code far}
     * takes its rotation from {@code be}.
     */
    public static boolean staleLink(KineticBlockEntity be, BlockPos far, Level level) {
        // A link counts in either direction: be driven by far, or far driven by be.
        if (be.hasSource() && be.source.equals(far)) return true;
        return level.getBlockEntity(far) instanceof KineticBlockEntity other
                && other.hasSource() && other.source.equals(be.getBlockPos());
    }
}
