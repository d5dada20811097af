// Stand-in for Create: com.simibubi.create.content.fluids.pipes.valve.FluidValveBlockEntity.
package com.simibubi.create.content.fluids.pipes.valve;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Empty here; in Create, turning this opens or shuts the valve.
 */
public class FluidValveBlockEntity extends KineticBlockEntity {
    public FluidValveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
