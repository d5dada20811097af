// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlock, a connector facing out of the face it is placed on, powered by redstone.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class DockingConnectorBlock extends Block implements IBE<DockingConnectorBlockEntity> {
    public DockingConnectorBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(BlockStateProperties.POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING, BlockStateProperties.POWERED);
    }

    /** Faces out of the clicked face; powered when a neighbour gives a signal. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return this.defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace())
                .setValue(BlockStateProperties.POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        if (powered != state.getValue(BlockStateProperties.POWERED))
            level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, powered), 2);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<DockingConnectorBlockEntity> getBlockEntityClass() {
        return DockingConnectorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DockingConnectorBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.DOCKING_CONNECTOR.get();
    }
}
