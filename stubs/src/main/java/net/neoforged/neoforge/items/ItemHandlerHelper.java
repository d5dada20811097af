// Stand-in for NeoForge: net.neoforged.neoforge.items.ItemHandlerHelper.
package net.neoforged.neoforge.items;

public class ItemHandlerHelper {
}
