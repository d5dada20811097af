// Stand-in for Hullsteel: its fluid hatch block, facing into the block it is fixed to, with a lid a player opens and closes.
package com.rallarel.hullsteel.hatch;

import com.rallarel.hullsteel.HullsteelContent;
import com.rallarel.hullsteel.api.HullsteelSocketApi;
import com.rallarel.hullsteel.api.SocketIntegration;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

public class FluidHatchBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty RAISED = BooleanProperty.create("raised");

    public FluidHatchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(OPEN, false).setValue(RAISED, false));
    }

    /** Faces into the block it was placed against, lid closed. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    /** A use opens the lid, or closes it unless the installed integration holds it open. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        boolean open = state.getValue(OPEN);
        SocketIntegration integration = HullsteelSocketApi.integration();
        BlockEntity hatch = level.getBlockEntity(pos);
        if (open && integration != null && hatch != null && integration.holdsLidOpen(hatch)) return InteractionResult.FAIL;
        level.setBlock(pos, state.setValue(OPEN, !open), Block.UPDATE_ALL);
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidHatchBlockEntity(HullsteelContent.FLUID_HATCH_BE, pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide || type != HullsteelContent.FLUID_HATCH_BE ? null
                : (tickLevel, pos, tickState, blockEntity) -> ((FluidHatchBlockEntity) blockEntity).serverTick();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, RAISED);
    }
}
