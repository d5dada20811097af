// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock, a bearing that carries a plate on a second body.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SwivelBearingBlock extends DirectionalKineticBlock {
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");

    public SwivelBearingBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }
}
