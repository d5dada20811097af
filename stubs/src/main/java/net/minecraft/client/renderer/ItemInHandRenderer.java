// Stand-in for Minecraft client: net.minecraft.client.renderer.ItemInHandRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Draws the first-person hands: the player's bare arm on its main side while its main hand is empty.
 * The player's model is not in the assets, so the arm is posed but draws nothing.
 */
public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers, LocalPlayer player,
                                     int light) {
        // Held items are never drawn here; the real renderer draws each hand's item with its swing
        // and equip animation.
        if (player.getMainHandItem().isEmpty()) {
            poseStack.pushPose();
            renderPlayerArm(poseStack, buffers, light, 0, 0, player.getMainArm());
            poseStack.popPose();
        }
        buffers.endBatch();
    }

    private void renderPlayerArm(PoseStack poseStack, MultiBufferSource buffer, int packedLight, float equippedProgress,
                                 float swingProgress, HumanoidArm side) {
    }
}
