// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlock, a block ropes tie onto.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class RopeConnectorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty AXIS_ALONG_FIRST_COORDINATE = BooleanProperty.create("axis_along_first");

    public RopeConnectorBlock(Properties properties) {
        super(properties);
    }
}
