// Stand-in for Create: com.simibubi.create.content.fluids.pipes.valve.FluidValveBlock.
package com.simibubi.create.content.fluids.pipes.valve;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A pipe valve, open when ENABLED. */
public class FluidValveBlock extends Block {
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    public FluidValveBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only ENABLED here; Create's valve, a kinetic block, also keeps facing and axis state.
        builder.add(ENABLED);
        super.createBlockStateDefinition(builder);
    }
}
