// Stand-in for Create: com.simibubi.create.content.fluids.pipes.FluidPipeBlock.
package com.simibubi.create.content.fluids.pipes;

public class FluidPipeBlock {
}
