// Stand-in for Create: com.simibubi.create.foundation.fluid.SmartFluidTank.
package com.simibubi.create.foundation.fluid;

public class SmartFluidTank {
}
