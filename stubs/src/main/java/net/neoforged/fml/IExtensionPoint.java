// Stand-in for NeoForge: net.neoforged.fml.IExtensionPoint.
package net.neoforged.fml;

/** Marks a type a mod can hand to the loader through ModContainer.registerExtensionPoint. */
public interface IExtensionPoint {
}
