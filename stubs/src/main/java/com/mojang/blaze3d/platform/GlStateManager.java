// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.platform.GlStateManager.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Only these factors exist here; Blaze3D lists every GL blend factor.
     */
    public enum DestFactor {
        ONE_MINUS_SRC_COLOR,
        ZERO
    }

    public enum SourceFactor {
        ONE,
        ONE_MINUS_DST_COLOR
    }
}
