// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer.
package com.simibubi.create.content.trains.bogey;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Draws a standing bogey with its style's renderer for its size. */
public class BogeyBlockEntityRenderer<T extends AbstractBogeyBlockEntity> extends SafeBlockEntityRenderer<T> {
    public BogeyBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        if (!(be.getBlockState().getBlock() instanceof AbstractBogeyBlock<?> block))
            return;
        // Create centres the pose and turns X-axis bogeys 90 degrees before this; the stub does
        // neither.
        be.getStyle().render(block.getSize(), partialTicks, ms, buffer, light, overlay, be.getVirtualAngle(partialTicks),
            be.getBogeyData(), false);
    }
}
