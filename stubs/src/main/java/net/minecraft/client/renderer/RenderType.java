// Stand-in for Minecraft client: net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

public class RenderType {
}
