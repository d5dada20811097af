// Stand-in for Create: com.simibubi.create.foundation.fluid.CombinedTankWrapper.
package com.simibubi.create.foundation.fluid;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Several fluid handlers seen as one: tanks in order; fill and drain go through them in turn. */
public class CombinedTankWrapper implements IFluidHandler {
    protected final IFluidHandler[] itemHandler;

    public CombinedTankWrapper(IFluidHandler... fluidHandlers) {
        this.itemHandler = fluidHandlers;
    }

    @Override
    public int getTanks() {
        int sum = 0;
        for (IFluidHandler handler : itemHandler)
            sum += handler.getTanks();
        return sum;
    }

    private int[] locate(int tank) {
        for (int i = 0; i < itemHandler.length; i++) {
            if (tank < itemHandler[i].getTanks())
                return new int[] {i, tank};
            tank -= itemHandler[i].getTanks();
        }
        return null;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        int[] at = locate(tank);
        return at == null ? FluidStack.EMPTY : itemHandler[at[0]].getFluidInTank(at[1]);
    }

    @Override
    public int getTankCapacity(int tank) {
        int[] at = locate(tank);
        return at == null ? 0 : itemHandler[at[0]].getTankCapacity(at[1]);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        int[] at = locate(tank);
        return at != null && itemHandler[at[0]].isFluidValid(at[1], stack);
    }

    /**
     * Handlers are filled in plain order here; Create's wrapper first offers the fluid to a
     * handler already holding it and can be set to keep fluids apart, which this stub does not.
     */
    @Override
    public int fill(FluidStack resource, FluidAction action) {
        FluidStack left = resource.copy();
        int filled = 0;
        for (IFluidHandler handler : itemHandler) {
            if (left.isEmpty())
                break;
            int f = handler.fill(left, action);
            filled += f;
            left.shrink(f);
        }
        return filled;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        FluidStack drained = FluidStack.EMPTY;
        int wanted = resource.getAmount();
        for (IFluidHandler handler : itemHandler) {
            if (wanted <= 0)
                break;
            FluidStack d = handler.drain(resource.copyWithAmount(wanted), action);
            if (d.isEmpty())
                continue;
            if (drained.isEmpty())
                drained = d.copy();
            else
                drained.grow(d.getAmount());
            wanted -= d.getAmount();
        }
        return drained;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        for (IFluidHandler handler : itemHandler) {
            FluidStack d = handler.drain(maxDrain, FluidAction.SIMULATE);
            if (!d.isEmpty())
                return drain(d.copyWithAmount(maxDrain), action);
        }
        return FluidStack.EMPTY;
    }
}
