// Stand-in for Create: com.simibubi.create.content.fluids.transfer.FluidFillingBehaviour.
package com.simibubi.create.content.fluids.transfer;

public class FluidFillingBehaviour {
}
