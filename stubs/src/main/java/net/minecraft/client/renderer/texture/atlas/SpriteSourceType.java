// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.atlas.SpriteSourceType.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;

/** The codec an atlas definition reads a source of this type with. */
public record SpriteSourceType(MapCodec<? extends SpriteSource> codec) {
}
