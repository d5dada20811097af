// Stand-in for Create: com.simibubi.create.content.fluids.pipes.valve.FluidValveBlockEntity.
package com.simibubi.create.content.fluids.pipes.valve;

public class FluidValveBlockEntity {
}
