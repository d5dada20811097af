// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlock, a block ropes tie onto, mounted on the face it was placed against.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class RopeConnectorBlock extends Block implements IBE<RopeConnectorBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty AXIS_ALONG_FIRST_COORDINATE = BooleanProperty.create("axis_along_first");

    public RopeConnectorBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.UP).setValue(AXIS_ALONG_FIRST_COORDINATE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, AXIS_ALONG_FIRST_COORDINATE);
    }

    /** Faces out of the clicked face; its knot lies across it as Create's directional axis blocks do. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        boolean alongFirst = facing.getAxis() == Direction.Axis.X ? false
                : facing.getAxis() == Direction.Axis.Z || context.getHorizontalDirection().getAxis() == Direction.Axis.X;
        return this.defaultBlockState().setValue(FACING, facing).setValue(AXIS_ALONG_FIRST_COORDINATE, alongFirst);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<RopeConnectorBlockEntity> getBlockEntityClass() {
        return RopeConnectorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RopeConnectorBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.ROPE_CONNECTOR.get();
    }
}
