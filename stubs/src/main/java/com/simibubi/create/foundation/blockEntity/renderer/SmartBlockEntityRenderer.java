// Stand-in for Create: com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer.
package com.simibubi.create.foundation.blockEntity.renderer;

import com.simibubi.create.content.redstone.link.LinkRenderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Renders a smart block entity's behaviours: its redstone link frequencies. */
public class SmartBlockEntityRenderer<T extends SmartBlockEntity> extends SafeBlockEntityRenderer<T> {
    public SmartBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(T blockEntity, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
                              int overlay) {
        // Create's renderer also draws the filter slot through FilteringRenderer here; this stub
        // draws only the link frequencies.
        LinkRenderer.renderOnBlockEntity(blockEntity, partialTicks, ms, buffer, light, overlay);
    }
}
