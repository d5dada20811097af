// Stand-in for Minecraft client: net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A named way of drawing vertices: their format and primitive, and the GL state shards set around the draw. */
public class RenderType extends RenderStateShard {
    /**
     * Unlike Minecraft, the built-in types are built with no shards, so setting one up changes no
     * shader, texture or lightmap state.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder().createCompositeState(true));
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder().createCompositeState(false));

    final VertexFormat format;
    final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        // The buffer size, crumbling and sort flags are only kept here; Minecraft sorts
        // translucent quads by distance before upload when sortOnUpload is set.
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(RenderStateShard::setupRenderState),
                () -> state.shards.forEach(RenderStateShard::clearRenderState));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    /** The shards of a render type, in the order they are set up. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private ShaderStateShard shaderState;
            private DepthTestStateShard depthTestState;
            private CullStateShard cullState;
            private WriteMaskStateShard writeMaskState;

            public Builder setShaderState(ShaderStateShard state) {
                shaderState = state;
                return this;
            }

            public Builder setDepthTestState(DepthTestStateShard state) {
                depthTestState = state;
                return this;
            }

            public Builder setCullState(CullStateShard state) {
                cullState = state;
                return this;
            }

            public Builder setWriteMaskState(WriteMaskStateShard state) {
                writeMaskState = state;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> shards = new ArrayList<>();
                for (RenderStateShard shard : new RenderStateShard[] {shaderState, depthTestState, cullState, writeMaskState}) {
                    if (shard != null) {
                        shards.add(shard);
                    }
                }
                return new CompositeState(List.copyOf(shards), outline);
            }
        }
    }
}
