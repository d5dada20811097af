// Stand-in for Create: com.simibubi.create.content.fluids.pipes.valve.FluidValveBlock.
package com.simibubi.create.content.fluids.pipes.valve;

public class FluidValveBlock {
}
