// Stand-in for Create: com.simibubi.create.content.fluids.potion.PotionFluid.
package com.simibubi.create.content.fluids.potion;

public class PotionFluid {
}
