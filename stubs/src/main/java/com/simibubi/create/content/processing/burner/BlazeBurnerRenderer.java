// Stand-in for Create: com.simibubi.create.content.processing.burner.BlazeBurnerRenderer.
package com.simibubi.create.content.processing.burner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Draws a lit burner's blaze hat, when it wears one, where the level has no visuals (the
 * {@link BlazeBurnerVisual} draws it where it has); Create's blaze models are not in the assets.
 */
public class BlazeBurnerRenderer extends SafeBlockEntityRenderer<BlazeBurnerBlockEntity> {
    public BlazeBurnerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(BlazeBurnerBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource bufferSource,
                              int light, int overlay) {
        BlazeBurnerBlock.HeatLevel heatLevel = be.getHeatLevelFromBlock();
        if (heatLevel == BlazeBurnerBlock.HeatLevel.NONE || VisualizationManager.supportsVisualization(be.getLevel()))
            return;
        PartialModel hatModel = be.hat ? AllPartialModels.TRAIN_HAT : null;
        if (hatModel == null)
            return;
        CachedBuffers.partial(hatModel, be.getBlockState())
            .translate(0, BlazeBurnerVisual.hatHeight(heatLevel), 0)
            .light(light)
            .renderInto(ms, bufferSource.getBuffer(RenderType.cutoutMipped()));
    }
}
