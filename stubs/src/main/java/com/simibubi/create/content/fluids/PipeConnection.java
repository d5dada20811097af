// Stand-in for Create: com.simibubi.create.content.fluids.PipeConnection.
package com.simibubi.create.content.fluids;

import java.util.Optional;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.FluidStack;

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

    /** Fluid moving through a face, in or out. */
    public static class Flow {
        public boolean inbound;
        public FluidStack fluid;
    }
}
