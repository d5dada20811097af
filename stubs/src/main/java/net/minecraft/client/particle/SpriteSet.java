// Stand-in for Minecraft client: net.minecraft.client.particle.SpriteSet.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The frames of a particle's texture list. */
public interface SpriteSet {
    /** Frame age * (count - 1) / lifetime of the list. */
    TextureAtlasSprite get(int age, int lifetime);
}
