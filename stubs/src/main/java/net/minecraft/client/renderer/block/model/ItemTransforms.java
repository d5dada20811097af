// Stand-in for Minecraft client: net.minecraft.client.renderer.block.model.ItemTransforms.
package net.minecraft.client.renderer.block.model;

/** How an item model is placed in each display context. */
public class ItemTransforms {
}
