// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.pipeline.RenderTarget.
package com.mojang.blaze3d.pipeline;

/** A frame buffer; binding one only records that it is the current target. */
public class RenderTarget {
    private static RenderTarget bound;

    /**
     * setViewport is ignored; Minecraft also sets the GL viewport to the target's size when it is
     * true.
     */
    public void bindWrite(boolean setViewport) {
        bound = this;
    }
}
