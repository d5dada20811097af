// Stand-in for NeoForge: net.neoforged.neoforge.items.IItemHandler.
package net.neoforged.neoforge.items;

public interface IItemHandler {
}
