// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.SpriteTicker.
package net.minecraft.client.renderer.texture;

public class SpriteTicker {
}
