/*
 * Finds and caches, for each atlas sprite, the smallest rectangle around the non-transparent
 * pixels of its first frame, given as four fractions. of returns the cached bounds and measures
 * only on a miss. measure scans every pixel once, and a sprite with no visible pixel shares the
 * FULL instance.
 */
package com.rallarel.loconautics.foundation.smoke;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * The part of a smoke sprite that holds any visible pixel, as fractions of the sprite: 0 is the
 * left or top edge and 1 the right or bottom edge. Drawing only this rectangle skips the
 * transparent margin around a puff, so fewer blank pixels are blended.
 */
public final class SmokeSpriteBounds {
    /** The whole sprite; used when every pixel is transparent. */
    private static final SmokeSpriteBounds FULL = new SmokeSpriteBounds(0.0F, 1.0F, 0.0F, 1.0F);

    /**
     * Measured once per sprite. Weak keys let the sprites of an old atlas go after a resource
     * reload; the new ones are measured again on first use.
     */
    private static final Map<TextureAtlasSprite, SmokeSpriteBounds> CACHE = new WeakHashMap<>();

    /**
     * For every instance, 0 <= left < right <= 1 and 0 <= top < bottom <= 1, since a measured
     * rectangle covers at least one pixel.
     */
    public final float left;
    public final float right;
    public final float top;
    public final float bottom;

    private SmokeSpriteBounds(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    /** The visible rectangle of the sprite's first frame. Render thread only. */
    public static SmokeSpriteBounds of(TextureAtlasSprite sprite) {
        // WeakHashMap is not synchronized, which is why calls must stay on the render thread.
        return CACHE.computeIfAbsent(sprite, s -> measure(s.contents()));
    }

    /**
     * Scans every pixel for the smallest rectangle around the non-transparent ones. Edges are
     * pixel edges, so on a 16-pixel sprite whose visible pixels span columns 3 to 12 left is
     * 3/16 and right is 13/16.
     */
    private static SmokeSpriteBounds measure(SpriteContents contents) {
        int width = contents.width();
        int height = contents.height();
        // The minimums start past the far edge and the maximums at -1, so the first visible pixel
        // sets all four.
        int minX = width;
        int maxX = -1;
        int minY = height;
        int maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Frame 0 only; later animation frames are not checked.
                if (contents.isTransparent(0, x, y)) {
                    continue;
                }
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        // maxX still -1 means no visible pixel was found, so the whole sprite is used.
        if (maxX < 0) {
            return FULL;
        }
        // Adding 1 to the maximums turns the last pixel's index into its far edge: on a sprite 32
        // pixels high with rows 4 to 27 visible, top is 4/32 = 0.125 and bottom is 28/32 = 0.875.
        return new SmokeSpriteBounds((float) minX / width, (float) (maxX + 1) / width,
                (float) minY / height, (float) (maxY + 1) / height);
    }
}
