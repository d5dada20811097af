// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.TextureAtlas.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceMetadata;

/**
 * A stitched sheet of sprites. Nothing stitches here (the client's resource loading does not run), so an atlas
 * holds only the sprites put on it; a name it does not hold gets the missing sprite, as on a real atlas.
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        SpriteContents missing = new SpriteContents(ResourceLocation.withDefaultNamespace("missingno"),
                new FrameSize(16, 16), new NativeImage(NativeImage.Format.RGBA, 16, 16, false), ResourceMetadata.EMPTY);
        this.missingSprite = new TextureAtlasSprite(location, missing, 16, 16, 0, 0);
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.getOrDefault(name, missingSprite);
    }
}
