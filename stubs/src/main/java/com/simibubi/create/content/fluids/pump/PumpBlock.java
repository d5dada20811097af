// Stand-in for Create: com.simibubi.create.content.fluids.pump.PumpBlock.
package com.simibubi.create.content.fluids.pump;

public class PumpBlock {
}
