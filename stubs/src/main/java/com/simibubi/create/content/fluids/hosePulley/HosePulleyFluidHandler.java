// Stand-in for Create: com.simibubi.create.content.fluids.hosePulley.HosePulleyFluidHandler.
package com.simibubi.create.content.fluids.hosePulley;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour;
import com.simibubi.create.content.fluids.transfer.FluidFillingBehaviour;
import com.simibubi.create.foundation.fluid.SmartFluidTank;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * The fluid handler of a hose end in the world: filling places a bucket's worth as a block at the root,
 * draining pulls a source block from there through the internal tank. Off while the predicate is false.
 */
public class HosePulleyFluidHandler implements IFluidHandler {
    private final SmartFluidTank internalTank;
    private final FluidFillingBehaviour filler;
    private final FluidDrainingBehaviour drainer;
    private final Supplier<BlockPos> rootPosGetter;
    private final BooleanSupplier predicate;

    public HosePulleyFluidHandler(SmartFluidTank internalTank, FluidFillingBehaviour filler,
                                  FluidDrainingBehaviour drainer, Supplier<BlockPos> rootPosGetter,
                                  BooleanSupplier predicate) {
        this.internalTank = internalTank;
        this.filler = filler;
        this.drainer = drainer;
        this.rootPosGetter = rootPosGetter;
        this.predicate = predicate;
    }

    @Override
    public int getTanks() {
        return internalTank.getTanks();
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return internalTank.getFluidInTank(tank);
    }

    @Override
    public int getTankCapacity(int tank) {
        return internalTank.getTankCapacity(tank);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return internalTank.isFluidValid(tank, stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (!predicate.getAsBoolean() || resource.isEmpty())
            return 0;
        // Takes any fluid, even one with no block form that could never be deposited; Create's
        // hose pulley refuses such fluids.
        int filled = internalTank.fill(resource, action);
        if (action.execute() && internalTank.getFluidAmount() >= 1000
            && filler.tryDeposit(internalTank.getFluid().getFluid(), rootPosGetter.get(), false))
            internalTank.drain(1000, FluidAction.EXECUTE);
        return filled;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        FluidStack available = drain(resource.getAmount(), FluidAction.SIMULATE);
        if (available.isEmpty() || !FluidStack.isSameFluidSameComponents(available, resource))
            return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (!predicate.getAsBoolean())
            return FluidStack.EMPTY;
        if (internalTank.getFluidAmount() < maxDrain && internalTank.getSpace() >= 1000) {
            FluidStack pulled = drainer.pullNext(rootPosGetter.get(), action.simulate());
            if (!pulled.isEmpty() && action.execute())
                internalTank.fill(pulled, FluidAction.EXECUTE);
            if (!pulled.isEmpty() && action.simulate())
                return pulled.copyWithAmount(Math.min(maxDrain, pulled.getAmount() + internalTank.getFluidAmount()));
        }
        return internalTank.drain(maxDrain, action);
    }
}
