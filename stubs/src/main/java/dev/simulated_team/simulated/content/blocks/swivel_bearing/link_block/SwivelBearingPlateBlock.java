// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock, the plate on the swivel's far body.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class SwivelBearingPlateBlock extends Block implements IBE<SwivelBearingPlateBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public SwivelBearingPlateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<SwivelBearingPlateBlockEntity> getBlockEntityClass() {
        return SwivelBearingPlateBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SwivelBearingPlateBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.SWIVEL_BEARING_LINK_BLOCK.get();
    }
}
