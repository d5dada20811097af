// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader.
package net.minecraft.client.renderer.texture.atlas;

/** Reads a sprite's image and metadata; handed to each sprite supplier when the atlas loads. */
public interface SpriteResourceLoader {
}
