// Stand-in for Minecraft client: net.minecraft.client.renderer.Rect2i.
package net.minecraft.client.renderer;

public class Rect2i {
}
