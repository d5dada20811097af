// Stand-in for Create: com.simibubi.create.foundation.block.connected.ConnectedTextureBehaviour.
package com.simibubi.create.foundation.block.connected;

public class ConnectedTextureBehaviour {
    public static class Base {
    }
    public static class CTContext {
    }
    public static class ContextRequirement {
    }
}
