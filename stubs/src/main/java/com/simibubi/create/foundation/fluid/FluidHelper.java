// Stand-in for Create: com.simibubi.create.foundation.fluid.FluidHelper.
package com.simibubi.create.foundation.fluid;

public class FluidHelper {
}
