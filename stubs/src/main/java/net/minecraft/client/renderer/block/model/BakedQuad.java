// Stand-in for Minecraft client: net.minecraft.client.renderer.block.model.BakedQuad.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
