package com.rallarel.loconautics.content.cerisene;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The tint source for {@link CeriseneBlock}: the pure heat-to-color mapping (white to bright red as
 * heat rises).
 */
public final class CeriseneTint {
    /**
     * Static helpers only; never instantiated.
     */
    private CeriseneTint() {
    }

    /**
     * The multiplicative tint for a Cerisene state, blending white toward red by heat over the full
     * heat range.
     *
     * @param state the block state to tint
     * @return the RGB tint color
     */
    public static int color(BlockState state) {
        // t goes from 0 to 1 in steps of 1/4 with MAX_HEAT 4.
        float t = state.getValue(CeriseneBlock.HEAT) / (float) CeriseneTuning.MAX_HEAT;
        return lerp(CeriseneTuning.PINK_TINT, CeriseneTuning.RED_TINT, t);
    }

    /** Linear blend between two RGB colors, channel by channel. */
    private static int lerp(int from, int to, float t) {
        // Higher bytes left over by the shift are masked off in channel(). Input alpha is dropped,
        // and the result has none.
        int r = channel(from >> 16, to >> 16, t);
        int g = channel(from >> 8, to >> 8, t);
        int b = channel(from, to, t);
        return (r << 16) | (g << 8) | b;
    }

    private static int channel(int from, int to, float t) {
        int a = from & 0xFF;
        int b = to & 0xFF;
        // Green at heat 2: 255 + (58 − 255) × 0.5 = 156.5, which rounds to 157; red stays at 255.
        return Math.round(a + (b - a) * t);
    }
}
