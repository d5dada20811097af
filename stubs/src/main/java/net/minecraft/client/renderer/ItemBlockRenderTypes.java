// Stand-in for Minecraft client: net.minecraft.client.renderer.ItemBlockRenderTypes.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
