// Stand-in for Create: com.simibubi.create.content.fluids.FluidTransportBehaviour.
package com.simibubi.create.content.fluids;

public class FluidTransportBehaviour {
    public static class AttachmentTypes {
        public static class ComponentPartials {
        }
    }
}
