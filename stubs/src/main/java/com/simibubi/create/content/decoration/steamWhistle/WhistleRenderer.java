// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleRenderer.
package com.simibubi.create.content.decoration.steamWhistle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

/** Draws a whistle's mouth; the stand-in draws nothing. */
public class WhistleRenderer extends SafeBlockEntityRenderer<WhistleBlockEntity> {
    @Override
    protected void renderSafe(WhistleBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
                              int overlay) {
    }
}
