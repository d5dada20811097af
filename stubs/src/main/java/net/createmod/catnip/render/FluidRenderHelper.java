// Stand-in for Catnip: net.createmod.catnip.render.FluidRenderHelper; fluid faces are not drawn here.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class FluidRenderHelper {
    public static VertexConsumer getFluidBuilder(MultiBufferSource buffer) {
        return buffer.getBuffer(RenderType.translucent());
    }

    /**
     * Draws nothing, unlike Catnip, which adds a tiled fluid face to the builder.
     */
    public static void renderStillTiledFace(Direction dir, float left, float down, float right, float up, float depth,
                                            VertexConsumer builder, PoseStack ms, int light, int color,
                                            TextureAtlasSprite texture) {
    }
}
