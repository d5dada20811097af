// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Where a sprite's image sits on its atlas, as texture coordinates. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;
    private final int atlasWidth;
    private final int atlasHeight;

    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.atlasWidth = atlasWidth;
        this.atlasHeight = atlasHeight;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() {
        return contents;
    }

    /** The sprite's animation ticker at its place on the atlas, or null for a still sprite. */
    public Ticker createTicker() {
        SpriteTicker ticker = contents.createTicker();
        if (ticker == null) {
            return null;
        }
        int x = Math.round(u0 * atlasWidth);
        int y = Math.round(v0 * atlasHeight);
        return () -> ticker.tickAndUpload(x, y);
    }

    /**
     * The game's Ticker also has close, from AutoCloseable; this one only ticks.
     */
    public interface Ticker {
        void tickAndUpload();
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The atlas u of a point given as a fraction (0 to 1) of the sprite's width. */
    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    /** The atlas v of a point given as a fraction (0 to 1) of the sprite's height. */
    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }
}
