// Stand-in for Minecraft client: net.minecraft.client.resources.GuiSpriteManager.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** The atlas of GUI sprites (textures/gui/sprites). */
public class GuiSpriteManager {
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/gui.png"));

    public TextureAtlasSprite getSprite(ResourceLocation location) {
        return atlas.getSprite(location);
    }
}
