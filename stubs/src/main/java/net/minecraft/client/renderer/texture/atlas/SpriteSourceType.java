// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.atlas.SpriteSourceType.
package net.minecraft.client.renderer.texture.atlas;

public class SpriteSourceType {
}
