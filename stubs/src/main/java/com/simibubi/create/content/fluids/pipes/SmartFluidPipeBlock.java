// Stand-in for Create: com.simibubi.create.content.fluids.pipes.SmartFluidPipeBlock.
package com.simibubi.create.content.fluids.pipes;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class SmartFluidPipeBlock extends Block implements IBE<FluidPipeBlockEntity> {
    public SmartFluidPipeBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<FluidPipeBlockEntity> getBlockEntityClass() {
        // FluidPipeBlockEntity here; Create's smart pipe uses its own SmartFluidPipeBlockEntity.
        return FluidPipeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FluidPipeBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.SMART_FLUID_PIPE.get();
    }
}
