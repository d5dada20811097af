package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlock;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Boiler attachment helpers: the host tags and the raised/lifted state of parts attached to a host.
 */
public final class BoilerAttach {

    /** Blocks that parts may attach to. */
    public static final TagKey<Block> HOSTS = TagKey.create(Registries.BLOCK,
            LoconauticsConstants.id("boiler_hosts"));

    /** Hosts whose faces never raise an attached part. */
    public static final TagKey<Block> FLUSH_HOSTS = TagKey.create(Registries.BLOCK,
            LoconauticsConstants.id("boiler_hosts_flush"));

    /**
     * Set on hosts: lift() and liftedOn only read it on states tagged as hosts.
     */
    public static final BooleanProperty RAISED = BooleanProperty.create("raised");

    /**
     * Set on attached parts, and read by lift() whether or not the part is itself a host.
     */
    public static final BooleanProperty LIFTED = BooleanProperty.create("lifted");

    /** The distance a raised or lifted part sits off its host. */
    public static final double BULGE = 0.5;

    private BoilerAttach() {}

    /** A host the parts may attach to at all. */
    public static boolean isHost(BlockState state) {
        return state.is(HOSTS);
    }

    public static boolean isHostAt(BlockGetter level, BlockPos pos) {
        return isHost(level.getBlockState(pos));
    }

    /** Whether a part attached to the host beyond {@code face} sits raised off it. */
    public static boolean raisedOn(BlockGetter level, BlockPos part, Direction face) {
        BlockState host = level.getBlockState(part.relative(face));
        // Non-hosts and flush hosts never raise a part.
        if (!isHost(host) || host.is(FLUSH_HOSTS)) return false;
        // A barrel's end faces along its own axis are flush.
        return !(host.getBlock() instanceof BoilerBarrelBlock) || host.getValue(BoilerBarrelBlock.FACING).getAxis() != face.getAxis();
    }

    /** Whether the host beyond {@code face} is itself raised. */
    public static boolean liftedOn(BlockGetter level, BlockPos part, Direction face) {
        BlockState host = level.getBlockState(part.relative(face));
        // Unlike raisedOn, FLUSH_HOSTS is not consulted here; only the host's own RAISED value
        // counts.
        return host.is(HOSTS) && host.hasProperty(RAISED) && host.getValue(RAISED);
    }

    /** The offset of a part off its host: {@link #BULGE} when raised or lifted, else zero. */
    public static double lift(BlockState state) {
        boolean host = state.is(HOSTS) && state.hasProperty(RAISED) && state.getValue(RAISED);
        boolean carried = state.hasProperty(LIFTED) && state.getValue(LIFTED);
        // Raised and lifted together still give one BULGE, never two.
        return host || carried ? BULGE : 0;
    }

    /** Re-derives a state from its neighbours' shapes at {@code target}. */
    public static UnaryOperator<BlockState> settled(LevelAccessor level, BlockPos target) {
        // The state is re-derived at target, not at any position of its own.
        return state -> Block.updateFromNeighbourShapes(state, level, target);
    }
}
