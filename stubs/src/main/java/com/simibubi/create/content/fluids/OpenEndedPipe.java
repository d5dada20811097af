// Stand-in for Create: com.simibubi.create.content.fluids.OpenEndedPipe.
package com.simibubi.create.content.fluids;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** A pipe face open to the world: it can draw a source block of fluid in front of it. */
public class OpenEndedPipe {
    private final BlockPos outputPos;
    private Level world;
    private final Handler handler = new Handler();

    public OpenEndedPipe(BlockFace face) {
        this.outputPos = face.getPos().relative(face.getFace());
    }

    /** Binds the open end to the level it sits in. */
    public void manageSource(Level world, BlockEntity be) {
        this.world = world;
    }

    public HandlerProvider provideHandler() {
        return world == null ? null : () -> handler;
    }

    /** Gives the fluid handler of the open end. */
    public interface HandlerProvider {
        IFluidHandler getCapability();
    }

    private class Handler implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            FluidState state = world.getFluidState(outputPos);
            return state.isSource() ? new FluidStack(state.getType(), 1000) : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return 1000;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Never accepts fluid, so nothing can be poured out of an open end; Create's open end
            // places or spills it into the world.
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            FluidStack available = getFluidInTank(0);
            if (available.isEmpty() || !FluidStack.isSameFluidSameComponents(available, resource))
                return FluidStack.EMPTY;
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            FluidStack available = getFluidInTank(0);
            // Requests under 1000 get nothing here; Create's open end buffers a drawn block so
            // that smaller amounts can be drained.
            if (available.isEmpty() || maxDrain < 1000)
                return FluidStack.EMPTY;
            if (action.execute())
                world.setBlock(outputPos, Blocks.AIR.defaultBlockState(), 3);
            return available;
        }
    }
}
