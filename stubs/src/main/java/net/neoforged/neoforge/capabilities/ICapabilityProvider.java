// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.ICapabilityProvider.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    /** The capability of this object, or null if it has none for this context. */
    T getCapability(O object, C context);
}
