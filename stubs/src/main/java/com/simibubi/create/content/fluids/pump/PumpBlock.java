// Stand-in for Create: com.simibubi.create.content.fluids.pump.PumpBlock.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** A mechanical pump: it pushes fluid toward FACING while it turns. */
public class PumpBlock extends DirectionalKineticBlock {
    public PumpBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }
}
