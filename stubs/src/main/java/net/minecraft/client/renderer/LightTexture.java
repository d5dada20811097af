// Stand-in for Minecraft client: net.minecraft.client.renderer.LightTexture.
package net.minecraft.client.renderer;

public class LightTexture {
}
