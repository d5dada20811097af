// Stand-in for Minecraft: net.minecraft.util.FastColor, packing colour channels into ints.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    public static final class ARGB32 {
        private ARGB32() {
        }

        /** Alpha over a 0xRRGGBB colour. */
        public static int color(int alpha, int rgb) { return alpha << 24 | rgb & 0xFFFFFF; }
    }

    public static final class ABGR32 {
        private ABGR32() {
        }

        /** Alpha over a 0xBBGGRR colour. */
        public static int color(int alpha, int bgr) { return alpha << 24 | bgr & 0xFFFFFF; }
    }
}
