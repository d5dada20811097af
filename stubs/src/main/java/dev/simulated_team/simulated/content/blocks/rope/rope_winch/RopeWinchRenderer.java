// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchRenderer (draws nothing).
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public class RopeWinchRenderer {
    protected void renderComponents(RopeWinchBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
