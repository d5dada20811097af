// Stand-in for Create: com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour.
package com.simibubi.create.content.fluids.transfer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;

/** Pulls source blocks of fluid out of the world at a spot, a bucket at a time. */
public class FluidDrainingBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidDrainingBehaviour> TYPE = new BehaviourType<>("draining");

    public FluidDrainingBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** Takes the source block at root (simulate leaves it) and returns a bucket of its fluid. */
    public FluidStack pullNext(BlockPos root, boolean simulate) {
        Level world = getWorld();
        FluidState fluid = world.getFluidState(root);
        // Only the block at root is drained here; Create's behaviour searches the connected body
        // of fluid beyond root for sources.
        if (!fluid.isSource())
            return FluidStack.EMPTY;
        if (!simulate)
            world.setBlock(root, Blocks.AIR.defaultBlockState(), 3);
        return new FluidStack(fluid.getType(), 1000);
    }
}
