// Stand-in for Create: com.simibubi.create.content.fluids.FluidPropagator.
package com.simibubi.create.content.fluids;

public class FluidPropagator {
}
