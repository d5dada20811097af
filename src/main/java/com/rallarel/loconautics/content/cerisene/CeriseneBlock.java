/*
 * Drives Cerisene through scheduled ticks. The first placement queues a tick every
 * HEAT_INTERVAL_TICKS; each tick asks CeriseneHeat for the next heat level, stores it if it
 * changed and queues the next tick. At MAX_HEAT a random roll may call CeriseneExplosion.explode,
 * and a PRIMED block hands its tick to CeriseneExplosion.chainTick. Neither of those paths
 * reschedules here.
 */
package com.rallarel.loconautics.content.cerisene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Solid Cerisene. Every {@link CeriseneTuning#HEAT_INTERVAL_TICKS} it takes its next heat level
 * from its surroundings ({@link CeriseneHeat#nextHeat}); at the top level each step may set it off
 * ({@link CeriseneExplosion#explode}). A block PRIMED by a neighbour's blast detonates on its
 * scheduled tick instead. It burns like wood.
 */
public class CeriseneBlock extends Block {

    /**
     * HEAT runs from 0 to MAX_HEAT, and tick writes back whatever nextHeat returns.
     */
    public static final IntegerProperty HEAT = IntegerProperty.create("heat", 0, CeriseneTuning.MAX_HEAT);
    public static final BooleanProperty PRIMED = BooleanProperty.create("primed");

    public CeriseneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start cold and unprimed.
        registerDefaultState(stateDefinition.any().setValue(HEAT, 0).setValue(PRIMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HEAT, PRIMED);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Replacing a different block starts the tick chain. A HEAT change also passes through
        // onPlace, but with oldState already this block, so no second tick is queued.
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A heat change replaces the state with the same block; its tick is already queued.
        if (!level.isClientSide && !oldState.is(this))
            level.scheduleTick(pos, this, CeriseneTuning.HEAT_INTERVAL_TICKS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A primed block only chains its detonation: it neither heats nor reschedules.
        if (state.getValue(PRIMED)) {
            CeriseneExplosion.chainTick(level, pos);
            return;
        }
        int heat = state.getValue(HEAT);
        // Heat is recomputed from the surroundings each interval, so a block can cool as well as
        // heat.
        int next = CeriseneHeat.nextHeat(level, pos, heat);
        // Only a block that was already at the top rolls, so a block always glows at full heat
        // for one interval before it can go off.
        if (heat == CeriseneTuning.MAX_HEAT && next == CeriseneTuning.MAX_HEAT
                && random.nextFloat() < CeriseneTuning.EXPLOSION_CHANCE) {
            // The block explodes instead of updating, and no further tick is queued for this
            // position.
            CeriseneExplosion.explode(level, pos);
            return;
        }
        // The block is only rewritten on a real change; UPDATE_CLIENTS pushes the new heat to
        // clients so the glow can follow it.
        if (next != heat)
            level.setBlock(pos, state.setValue(HEAT, next), Block.UPDATE_CLIENTS);
        // The tick is requeued every time a block survives its step, which keeps the heat loop
        // running for as long as the block stays put.
        level.scheduleTick(pos, this, CeriseneTuning.HEAT_INTERVAL_TICKS);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Flammability is the same whatever the heat or primed state.
        return CeriseneTuning.FLAMMABILITY;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return CeriseneTuning.FIRE_SPREAD_SPEED;
    }
}
