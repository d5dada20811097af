// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchRenderer, a winch's
// renderer; Simulated's winch models are not in the assets, so its own parts draw nothing.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class RopeWinchRenderer extends SafeBlockEntityRenderer<RopeWinchBlockEntity> {
    public RopeWinchRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(RopeWinchBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        renderComponents(be, partialTicks, ms, buffer, light, overlay);
    }

    /** The winch's coil and rope end. */
    protected void renderComponents(RopeWinchBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
