/*
 * Sets up the transmission block: it places with a horizontal facing, turns along that facing's
 * axis with shafts on both ends, and reads redstone from the two other horizontal sides. On the
 * server, placement and every neighbour change read both side signals and hand them to the block
 * entity, which owns the speed logic. Placing a frequency-bound stack also restores the two link
 * frequency pairs. POWERED is declared here but is written by the block entity.
 */
package com.rallarel.loconautics.content.transmission;

import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.content.frequency.FrequencyBindUtil;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A split shaft between an input end and an output end along its facing axis. The output turns at
 * the speed set by the signal strength on the speed side (counter-clockwise of the facing) and is
 * reversed by a signal on the direction side (clockwise). POWERED shows any speed signal.
 */
public class TransmissionBlock extends HorizontalKineticBlock implements IBE<TransmissionBlockEntity> {

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public TransmissionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts unpowered and facing north; placement then picks the facing.
        registerDefaultState(defaultBlockState().setValue(HORIZONTAL_FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // POWERED keeps its default of false; the block entity sets it once it applies a signal.
        return defaultBlockState().setValue(HORIZONTAL_FACING, ShiftPlacement.facing(context));
    }

    /** The face whose signal strength sets the output speed. */
    public static Direction speedSide(BlockState state) {
        // Example: facing north puts the speed side to the west and the direction side to the
        // east.
        return state.getValue(HORIZONTAL_FACING).getCounterClockWise();
    }

    /** The face whose signal reverses the output. */
    public static Direction directionSide(BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getClockWise();
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // The front and back faces along the axis both take a shaft; the side faces never connect.
        return face.getAxis() == getRotationAxis(state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server tracks signals, and a missing or foreign block entity leaves nothing to
        // update.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof TransmissionBlockEntity be))
            return;
        // Reads the signals at once, because redstone already standing beside the new block sends
        // no neighbour update.
        updateSignals(level, pos, state, be);
        // A stack that was bound by frequency copying restores its pairs.
        if (!FrequencyBindUtil.isBound(stack))
            return;
        RegistryAccess reg = level.registryAccess();
        ItemStack[] speed = FrequencyBindUtil.read(stack, reg, "Speed");
        // A null result leaves that pair as it was.
        if (speed != null) be.setSpeedFrequency(speed[0], speed[1]);
        ItemStack[] direction = FrequencyBindUtil.read(stack, reg, "Direction");
        if (direction != null) be.setDirectionFrequency(direction[0], direction[1]);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        // Rechecks both sides on any neighbour change, even one at a shaft end; setRedstone drops
        // readings that did not change.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TransmissionBlockEntity be)
            updateSignals(level, pos, state, be);
    }

    private static void updateSignals(Level level, BlockPos pos, BlockState state, TransmissionBlockEntity be) {
        Direction speed = speedSide(state);
        Direction direction = directionSide(state);
        // The speed side passes its strength and the direction side only whether it is on;
        // setRedstone clamps the strength to 0 to 15.
        be.setRedstone(level.getSignal(pos.relative(speed), speed),
                level.getSignal(pos.relative(direction), direction) > 0);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<TransmissionBlockEntity> getBlockEntityClass() {
        return TransmissionBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TransmissionBlockEntity> getBlockEntityType() {
        return LoconauticsRegistries.TRANSMISSION_BE.get();
    }
}
