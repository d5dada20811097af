// Stand-in for Create: com.simibubi.create.foundation.fluid.CombinedTankWrapper.
package com.simibubi.create.foundation.fluid;

public class CombinedTankWrapper {
}
