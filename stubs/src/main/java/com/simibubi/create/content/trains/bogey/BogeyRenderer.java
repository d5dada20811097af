// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyRenderer.
package com.simibubi.create.content.trains.bogey;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;

/** Draws one bogey size of a style. */
public interface BogeyRenderer {
    void render(CompoundTag bogeyData, float wheelAngle, float partialTick, PoseStack poseStack,
                MultiBufferSource bufferSource, int light, int overlay, boolean inContraption);
}
