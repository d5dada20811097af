// Stand-in for Create: com.simibubi.create.content.fluids.hosePulley.HosePulleyFluidHandler.
package com.simibubi.create.content.fluids.hosePulley;

public class HosePulleyFluidHandler {
}
