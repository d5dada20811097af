// Stand-in for Create: com.simibubi.create.foundation.blockEntity.ComparatorUtil.
package com.simibubi.create.foundation.blockEntity;

public class ComparatorUtil {
    /** 0 when empty, else 1..15 rising with the fill fraction. */
    public static int fractionToRedstoneLevel(double frac) {
        return (int) Math.floor(Math.max(0, Math.min(1, frac)) * 14) + (frac > 0 ? 1 : 0);
    }
}
