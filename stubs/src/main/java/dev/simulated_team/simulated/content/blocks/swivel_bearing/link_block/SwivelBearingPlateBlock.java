// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock, the plate on the swivel's far body.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class SwivelBearingPlateBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public SwivelBearingPlateBlock(Properties properties) {
        super(properties);
    }
}
