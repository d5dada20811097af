// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
