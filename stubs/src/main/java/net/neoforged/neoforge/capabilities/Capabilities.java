// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.Capabilities.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class FluidHandler {
    }
    public static class ItemHandler {
    }
}
