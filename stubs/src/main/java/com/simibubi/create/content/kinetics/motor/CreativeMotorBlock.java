// Stand-in for Create: com.simibubi.create.content.kinetics.motor.CreativeMotorBlock.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** The creative motor: a block facing any way, turning around its facing's axis. */
public class CreativeMotorBlock extends DirectionalKineticBlock {
    public CreativeMotorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }
}
