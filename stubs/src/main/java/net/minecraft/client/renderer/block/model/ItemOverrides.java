// Stand-in for Minecraft client: net.minecraft.client.renderer.block.model.ItemOverrides.
package net.minecraft.client.renderer.block.model;

/** The per-predicate model swaps of an item model; EMPTY has none. */
public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
