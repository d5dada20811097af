// Stand-in for Create: com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlock.
package com.simibubi.create.content.kinetics.waterwheel;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** The water wheel: a block facing any way, turning around its facing's axis. */
public class WaterWheelBlock extends DirectionalKineticBlock {
    public WaterWheelBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }
}
