// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringRenderer.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

/** Draws the filter item on a block's filter slot; item drawing needs a client, so nothing is drawn here. */
public class FilteringRenderer {
    public static void renderOnBlockEntity(SmartBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                                           int light, int overlay) {
    }
}
