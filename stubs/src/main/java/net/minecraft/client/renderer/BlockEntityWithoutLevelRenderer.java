// Stand-in for Minecraft client: net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws an item whose model is drawn in code; the base draws nothing, subclasses draw their item. */
public class BlockEntityWithoutLevelRenderer {
}
