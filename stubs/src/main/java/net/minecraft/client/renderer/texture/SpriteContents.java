// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.SpriteContents.
package net.minecraft.client.renderer.texture;

public class SpriteContents {
}
