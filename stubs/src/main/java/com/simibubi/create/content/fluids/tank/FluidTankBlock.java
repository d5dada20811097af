// Stand-in for Create: com.simibubi.create.content.fluids.tank.FluidTankBlock.
package com.simibubi.create.content.fluids.tank;

public class FluidTankBlock {
}
