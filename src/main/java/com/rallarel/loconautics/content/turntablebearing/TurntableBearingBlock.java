/*
 * Defines the bearing block's states and how the world reaches its block entity. Placement reads
 * the redstone signal into POWERED. Later neighbour changes are compared on the server with that
 * stored value, and a difference is passed to the block entity's onRedstoneUpdate. The rotation
 * axis follows FACING, hasShaftTowards turns down every face, and the shape shrinks while
 * ASSEMBLED is set. A click with an empty main hand and no sneaking opens the screen, on the
 * client only, through the nested ClientScreen holder.
 */
package com.rallarel.loconautics.content.turntablebearing;

import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.createmod.catnip.gui.ScreenOpener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The turntable bearing. FACING points at the block it turns; ASSEMBLED is on while a plate
 * sub-level hangs on it, POWERED mirrors the redstone it gets. It is driven through the cogwheel
 * around it, not through a shaft. A right click with empty hands opens its instruction list.
 */
public class TurntableBearingBlock extends DirectionalKineticBlock implements IBE<TurntableBearingBlockEntity> {

    /**
     * Nothing in this class sets it true; here it only chooses the shape and starts false.
     */
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");
    /**
     * Reuses the vanilla POWERED property, so it is stored as "powered" in the block state like
     * other redstone blocks.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public TurntableBearingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING keeps the default set by the superclass; only the two added properties are set
        // here.
        registerDefaultState(defaultBlockState().setValue(ASSEMBLED, false).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Both must be added here, after the superclass adds FACING, or the setValue calls in the
        // constructor and placement would fail for an unknown property.
        builder.add(ASSEMBLED, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A bearing placed beside a live signal starts powered, so neighborChanged reports only
        // later flips and not the signal that was already there.
        return super.getStateForPlacement(context)
                .setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Any facing on an axis turns about that axis: facing up or down both give Y.
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // False for every face and every state, so no shaft connects to the bearing.
        return false;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Assembled, the top of the bearing turns with the plate and is left out of the shape.
        return state.getValue(ASSEMBLED)
                ? TurntableBearingShapes.BEARING_ASSEMBLED.get(state.getValue(FACING))
                : Shapes.block();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // A held item or sneaking passes, so the click goes on to item use and other handlers.
        if (!player.getMainHandItem().isEmpty() || player.isShiftKeyDown())
            return InteractionResult.PASS;
        // The server side opens nothing and only reports success; the block entity check skips the
        // screen if the block entity is missing.
        if (level.isClientSide && level.getBlockEntity(pos) instanceof TurntableBearingBlockEntity bearing)
            ClientScreen.open(bearing);
        // SUCCESS on the client and CONSUME on the server, so both sides end the interaction here.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        // Redstone handling is server-only; the client keeps the superclass behaviour alone.
        if (level.isClientSide)
            return;
        boolean powered = level.hasNeighborSignal(pos);
        // POWERED is never written in this method, so until the block state is updated with the
        // new signal, every neighbour update with that signal calls onRedstoneUpdate again.
        if (powered != state.getValue(POWERED) && level.getBlockEntity(pos) instanceof TurntableBearingBlockEntity bearing)
            bearing.onRedstoneUpdate(powered);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<TurntableBearingBlockEntity> getBlockEntityClass() {
        return TurntableBearingBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TurntableBearingBlockEntity> getBlockEntityType() {
        return LoconauticsRegistries.TURNTABLE_BEARING_BE.get();
    }

    /** Loaded only on the client, the first time a player opens the screen. */
    private static final class ClientScreen {
        static void open(TurntableBearingBlockEntity bearing) {
            // The screen is built around the live block entity, so it reads the bearing's current
            // state when opened.
            ScreenOpener.open(new TurntableBearingScreen(bearing));
        }
    }
}
