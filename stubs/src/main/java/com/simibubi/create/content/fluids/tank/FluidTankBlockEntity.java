// Stand-in for Create: com.simibubi.create.content.fluids.tank.FluidTankBlockEntity.
package com.simibubi.create.content.fluids.tank;

public class FluidTankBlockEntity {
}
