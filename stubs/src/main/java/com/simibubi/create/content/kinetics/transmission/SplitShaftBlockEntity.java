// Stand-in for Create: com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity.
package com.simibubi.create.content.kinetics.transmission;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A shaft split in two halves whose output half may turn at a different speed than its input. */
public abstract class SplitShaftBlockEntity extends KineticBlockEntity {
    public SplitShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The side the rotation comes in from. */
    public Direction getSourceFacing() {
        BlockPos local = source.subtract(getBlockPos());
        return Direction.getNearest(local.getX(), local.getY(), local.getZ());
    }

    /** The speed factor from this block toward the given face. */
    public abstract float getRotationSpeedModifier(Direction face);
}
