// Stand-in for Create: com.simibubi.create.content.fluids.transfer.FluidFillingBehaviour.
package com.simibubi.create.content.fluids.transfer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/** Places fluid into the world at a spot, a bucket at a time. */
public class FluidFillingBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidFillingBehaviour> TYPE = new BehaviourType<>("filling");

    public FluidFillingBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** Places a source block of the fluid at root when it is free (simulate only checks). */
    public boolean tryDeposit(net.minecraft.world.level.material.Fluid fluid, BlockPos root, boolean simulate) {
        Level world = getWorld();
        // Only root itself is filled here; Create's behaviour spreads the fluid into the free
        // space around root over many placements.
        if (!world.getBlockState(root).canBeReplaced())
            return false;
        if (!simulate)
            world.setBlock(root, fluid.defaultFluidState().createLegacyBlock(), 3);
        return true;
    }
}
