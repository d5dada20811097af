/*
 * Holds one custom RenderType for position-colour quads, built from the shard constants inherited
 * from RenderStateShard. The type has a 256-byte initial buffer, is left out of block crumbling,
 * is not sorted on upload and has no outline.
 */
package com.rallarel.loconautics.foundation.debug;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Render types for debug drawing. This extends RenderStateShard only to reach its protected
 * shard constants; it is never instantiated.
 */
public final class DebugRenderTypes extends RenderStateShard {
    /**
     * Coloured quads drawn over everything: no depth test, so lines inside blocks and bodies stay
     * visible, and no depth write, so they hide nothing drawn after them. Both faces are drawn.
     */
    public static final RenderType XRAY_LINES = RenderType.create(
            "loconautics_xray_lines",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Private and never called; the class exists only for its static field.
     */
    private DebugRenderTypes() {
        // The null arguments only satisfy the superclass constructor, which is never run.
        super(null, null, null);
    }
}
