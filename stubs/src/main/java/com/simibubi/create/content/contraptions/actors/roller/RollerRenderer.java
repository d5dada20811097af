// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerRenderer.
package com.simibubi.create.content.contraptions.actors.roller;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

/** Draws a roller's drum; the stand-in draws nothing. */
public class RollerRenderer extends SafeBlockEntityRenderer<RollerBlockEntity> {
    @Override
    protected void renderSafe(RollerBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
                              int overlay) {
    }
}
