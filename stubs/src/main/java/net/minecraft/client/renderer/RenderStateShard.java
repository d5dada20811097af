// Stand-in for Minecraft client: net.minecraft.client.renderer.RenderStateShard.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import com.mojang.blaze3d.systems.RenderSystem;

/** One piece of GL state a render type sets up before drawing and clears after. */
public abstract class RenderStateShard {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");

    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(() -> POSITION_COLOR);
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    protected static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {
            });
        }
    }

    protected static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test", function.equals("always") ? RenderSystem::disableDepthTest : RenderSystem::enableDepthTest,
                    RenderSystem::enableDepthTest);
        }
    }

    protected static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            // The cull flag is ignored in this stub, so face culling never changes, unlike
            // Minecraft, which disables culling when cull is false.
            super("cull", () -> {
            }, () -> {
            });
        }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            // The writeColor flag is ignored here, while Minecraft also sets the colour mask from
            // it.
            super("write_mask_state", () -> RenderSystem.depthMask(writeDepth), () -> RenderSystem.depthMask(true));
        }
    }
}
