// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlock, a glue block on a body's face, facing into the block it sticks to.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class MergingGlueBlock extends Block implements IBE<MergingGlueBlockEntity> {
    public MergingGlueBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<MergingGlueBlockEntity> getBlockEntityClass() {
        return MergingGlueBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends MergingGlueBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.MERGING_GLUE.get();
    }
}
