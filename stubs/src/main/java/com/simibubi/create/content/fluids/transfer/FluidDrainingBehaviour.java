// Stand-in for Create: com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour.
package com.simibubi.create.content.fluids.transfer;

public class FluidDrainingBehaviour {
}
