// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorRenderer, a rope
// connector's renderer; Simulated's connector models are not in the assets, so its own parts draw nothing.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class RopeConnectorRenderer extends SafeBlockEntityRenderer<RopeConnectorBlockEntity> {
    public RopeConnectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(RopeConnectorBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
