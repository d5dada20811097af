// Stand-in for NeoForge: net.neoforged.neoforge.items.IItemHandlerModifiable.
package net.neoforged.neoforge.items;

public interface IItemHandlerModifiable {
}
