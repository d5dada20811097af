// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.TextureAtlas.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceMetadata;

/**
 * A stitched sheet of sprites: an upload lays the sprites it is given side by side in one row; a
 * name it does not hold gets the missing sprite, as on a real atlas. Each tick the animated sprites'
 * tickers step their frames.
 */
public class TextureAtlas extends AbstractTexture implements Tickable {
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private final List<TextureAtlasSprite.Ticker> animatedTextures = new ArrayList<>();
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        SpriteContents missing = new SpriteContents(ResourceLocation.withDefaultNamespace("missingno"),
                new FrameSize(16, 16), new NativeImage(NativeImage.Format.RGBA, 16, 16, false), ResourceMetadata.EMPTY);
        // Unlike Minecraft's missing sprite, no magenta and black checkerboard is drawn into this
        // image.
        this.missingSprite = new TextureAtlasSprite(location, missing, 16, 16, 0, 0);
    }

    public ResourceLocation location() {
        return location;
    }

    /** Replaces the atlas's sprites with these, in one row; each animated one gets its ticker. */
    public void upload(List<SpriteContents> sprites) {
        texturesByName.clear();
        animatedTextures.clear();
        // Unlike Minecraft's stitcher, the atlas width and height are not rounded up to a power of
        // two.
        int width = Math.max(1, sprites.stream().mapToInt(SpriteContents::width).sum());
        int height = Math.max(1, sprites.stream().mapToInt(SpriteContents::height).max().orElse(1));
        int x = 0;
        for (SpriteContents contents : sprites) {
            TextureAtlasSprite sprite = new TextureAtlasSprite(location, contents, width, height, x, 0);
            texturesByName.put(contents.name(), sprite);
            TextureAtlasSprite.Ticker ticker = sprite.createTicker();
            if (ticker != null) {
                animatedTextures.add(ticker);
            }
            x += contents.width();
        }
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.getOrDefault(name, missingSprite);
    }

    /** Each animated sprite steps on by one tick. */
    public void cycleAnimationFrames() {
        for (TextureAtlasSprite.Ticker ticker : animatedTextures) {
            ticker.tickAndUpload();
        }
    }

    @Override
    public void tick() {
        cycleAnimationFrames();
    }
}
