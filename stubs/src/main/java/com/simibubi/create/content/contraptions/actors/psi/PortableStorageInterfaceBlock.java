// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock.
package com.simibubi.create.content.contraptions.actors.psi;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class PortableStorageInterfaceBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public PortableStorageInterfaceBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, BlockStateProperties.POWERED);
        super.createBlockStateDefinition(builder);
    }
}
