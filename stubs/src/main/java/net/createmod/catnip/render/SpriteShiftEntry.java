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

    void set(ResourceLocation originalLocation, ResourceLocation targetLocation) {
        this.originalLocation = originalLocation;
        this.targetLocation = targetLocation;
    }

    public TextureAtlasSprite getOriginal() {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(originalLocation);
    }

    public TextureAtlasSprite getTarget() {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(targetLocation);
    }
}
