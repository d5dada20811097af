// Stand-in for Minecraft client: net.minecraft.client.renderer.ItemInHandRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;

/** Draws the first-person hands; nothing is drawn here. */
public class ItemInHandRenderer {
    private void renderPlayerArm(PoseStack poseStack, MultiBufferSource buffer, int packedLight, float equippedProgress,
                                 float swingProgress, HumanoidArm side) {
    }
}
