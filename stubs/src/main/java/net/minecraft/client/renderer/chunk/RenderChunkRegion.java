// Stand-in for Minecraft client: net.minecraft.client.renderer.chunk.RenderChunkRegion.
package net.minecraft.client.renderer.chunk;

public class RenderChunkRegion {
}
