// Stand-in for Create: com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity, a pipe carrying fluid through its open faces.
package com.simibubi.create.content.fluids.pipes;

import java.util.List;

import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FluidPipeBlockEntity extends SmartBlockEntity {
    public FluidPipeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // Only the transport part is added; Create's pipe block entity also carries a bracket
        // behaviour.
        behaviours.add(new StandardPipeFluidTransportBehaviour(this));
    }

    /** Fluid passes the faces a pipe has open, or both ends of a straight pipe's axis. */
    static class StandardPipeFluidTransportBehaviour extends FluidTransportBehaviour {
        StandardPipeFluidTransportBehaviour(SmartBlockEntity be) {
            super(be);
        }

        @Override
        public boolean canHaveFlowToward(BlockState state, Direction direction) {
            if (state.getBlock() instanceof FluidPipeBlock)
                return state.getValue(FluidPipeBlock.PROPERTY_BY_DIRECTION.get(direction));
            return state.getBlock() instanceof IAxisPipe pipe && pipe.getAxis(state) == direction.getAxis();
        }
    }
}
