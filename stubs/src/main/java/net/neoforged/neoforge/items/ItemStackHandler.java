// Stand-in for NeoForge: net.neoforged.neoforge.items.ItemStackHandler.
package net.neoforged.neoforge.items;

public class ItemStackHandler {
}
