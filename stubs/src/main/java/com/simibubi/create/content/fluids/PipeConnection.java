// Stand-in for Create: com.simibubi.create.content.fluids.PipeConnection.
package com.simibubi.create.content.fluids;

import java.util.Optional;
import java.util.function.Predicate;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** One face of a pipe: the pump pressure on it (inbound, outbound) and the flow through it. */
public class PipeConnection {
    public final Direction side;
    Couple<Float> pressure = Couple.create(0f, 0f);
    Optional<Flow> flow = Optional.empty();

    public PipeConnection(Direction side) {
        this.side = side;
    }

    public Couple<Float> getPressure() {
        return pressure;
    }

    public boolean hasPressure() {
        return pressure.getFirst() != 0 || pressure.getSecond() != 0;
    }

    /** A pump adds its pressure on this face, pulling fluid in (inbound) or pushing it out. */
    public void addPressure(boolean inbound, float value) {
        if (inbound)
            pressure.setFirst(pressure.getFirst() + value);
        else
            pressure.setSecond(pressure.getSecond() + value);
    }

    public void resetPressure() {
        pressure = Couple.create(0f, 0f);
    }

    /**
     * Keeps the flow through this face in step with the pressure on it: the stronger side decides the
     * direction, and a flow in the other direction is dropped for a new one. An inbound flow carries what
     * the neighbour across the face holds, an outbound one the pipe's own fluid. Returns whether a new flow
     * started.
     */
    public boolean manageFlows(Level world, BlockPos pos, FluidStack internalFluid,
                               Predicate<FluidStack> extractionPredicate) {
        if (!hasPressure()) {
            flow = Optional.empty();
            return false;
        }
        boolean inbound = pressure.getFirst() > pressure.getSecond();
        if (flow.isPresent() && flow.get().inbound == inbound)
            return false;
        flow = Optional.empty();
        FluidStack provided = internalFluid;
        if (inbound) {
            IFluidHandler handler = world.getCapability(Capabilities.FluidHandler.BLOCK, pos.relative(side), side.getOpposite());
            provided = handler == null || handler.getTanks() == 0 ? FluidStack.EMPTY : handler.getFluidInTank(0);
            if (!extractionPredicate.test(provided))
                provided = FluidStack.EMPTY;
        }
        return tryStartingNewFlow(inbound, provided);
    }

    private boolean tryStartingNewFlow(boolean inbound, FluidStack providedFluid) {
        if (providedFluid.isEmpty())
            return false;
        flow = Optional.of(new Flow(inbound, providedFluid.copyWithAmount(1)));
        return true;
    }

    /** Fluid moving through a face, in or out. */
    public static class Flow {
        /**
         * Flows here start whole, with no progress value; Create's Flow also tracks a progress
         * that creeps across the pipe over ticks.
         */
        public boolean inbound;
        public FluidStack fluid;

        public Flow(boolean inbound, FluidStack fluid) {
            this.inbound = inbound;
            this.fluid = fluid;
        }
    }
}
