// Stand-in for Create: com.simibubi.create.content.fluids.pipes.SmartFluidPipeBlock.
package com.simibubi.create.content.fluids.pipes;

public class SmartFluidPipeBlock {
}
