// Stand-in for Catnip: net.createmod.catnip.render.SpriteShiftEntry, a pair of sprites on the block atlas: the one a
// model uses and the one its UVs are shifted to.
package net.createmod.catnip.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public class SpriteShiftEntry {
    private ResourceLocation originalLocation;
    private ResourceLocation targetLocation;

    public void set(ResourceLocation originalLocation, ResourceLocation targetLocation) {
        this.originalLocation = originalLocation;
        this.targetLocation = targetLocation;
    }

    public TextureAtlasSprite getOriginal() {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(originalLocation);
    }

    public TextureAtlasSprite getTarget() {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(targetLocation);
    }

    /** Where an interpolated u lies across the sprite, from 0 to 1. */
    public static float getUnInterpolatedU(TextureAtlasSprite sprite, float u) {
        return (u - sprite.getU0()) / (sprite.getU1() - sprite.getU0());
    }

    /** Where an interpolated v lies across the sprite, from 0 to 1. */
    public static float getUnInterpolatedV(TextureAtlasSprite sprite, float v) {
        return (v - sprite.getV0()) / (sprite.getV1() - sprite.getV0());
    }
}
