// Stand-in for Create: com.simibubi.create.content.kinetics.saw.SawBlock, a saw facing the block it cuts.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SawBlock extends DirectionalKineticBlock implements IBE<SawBlockEntity> {
    public SawBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // This stub's saw turns around its facing's axis, unlike Create's saw, whose shaft meets
        // it from the side, at right angles to the way it faces.
        return state.getValue(FACING).getAxis();
    }

    @Override
    public Class<SawBlockEntity> getBlockEntityClass() {
        return SawBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SawBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.SAW.get();
    }
}
