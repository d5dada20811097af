// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.plunger_launcher.PlungerLauncherBlock, a launcher that shoots a plunger on a line when powered.
package dev.simulated_team.simulated.content.blocks.plunger_launcher;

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

public class PlungerLauncherBlock extends Block implements IBE<PlungerLauncherBlockEntity> {
    public PlungerLauncherBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(BlockStateProperties.POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING, BlockStateProperties.POWERED);
    }

    /** Shoots out of the clicked face. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return this.defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    /** A rising signal fires the plunger; while the signal is off the launcher reels its line in. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        if (powered == state.getValue(BlockStateProperties.POWERED)) return;
        level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, powered), 2);
        if (powered && !level.isClientSide) this.withBlockEntityDo(level, pos, PlungerLauncherBlockEntity::fire);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<PlungerLauncherBlockEntity> getBlockEntityClass() {
        return PlungerLauncherBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PlungerLauncherBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.PLUNGER_LAUNCHER.get();
    }
}
