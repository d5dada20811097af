// Stand-in for Create: com.simibubi.create.content.fluids.pump.PumpBlockEntity.
package com.simibubi.create.content.fluids.pump;

public class PumpBlockEntity {
}
