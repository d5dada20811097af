/*
 * A plain block-entity renderer that draws the nozzle's two handlebars, but only when Flywheel
 * cannot visualize the level. Each frame it reads the fold amount and rotates each bar about its
 * own hinge. The left bar turns by minus RETRACT_DEGREES times fold and the right by plus, so the
 * bars fold as mirror images.
 */
package com.rallarel.loconautics.content.hose.nozzle;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

/** Draws the folding handlebars when Flywheel visualization is unavailable; otherwise {@link HoseNozzleVisual} does. */
public class HoseNozzleRenderer extends SafeBlockEntityRenderer<HoseNozzleBlockEntity> {

    /**
     * The context is not used, and the renderer holds no state.
     */
    public HoseNozzleRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    protected void renderSafe(HoseNozzleBlockEntity be, float partialTicks,
                              PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        // With visualization available, HoseNozzleVisual already poses the bars, so drawing here
        // too would show them twice.
        if (VisualizationManager.supportsVisualization(be.getLevel())) return;

        BlockState state = be.getBlockState();
        float fold = be.getHandlebarFold(partialTicks);
        // A fold of 0.5 turns the left bar −15° and the right bar +15°.
        bar(ms, buffer, state, light, LoconauticsPartialModels.HOSE_NOZZLE_HANDLEBAR_LEFT,
                HoseNozzleHandlebars.LEFT_PIVOT_X, -HoseNozzleHandlebars.RETRACT_DEGREES * fold);
        bar(ms, buffer, state, light, LoconauticsPartialModels.HOSE_NOZZLE_HANDLEBAR_RIGHT,
                HoseNozzleHandlebars.RIGHT_PIVOT_X, HoseNozzleHandlebars.RETRACT_DEGREES * fold);
    }

    private static void bar(PoseStack ms, MultiBufferSource buffer, BlockState state, int light,
                            PartialModel model, float pivotX, float degrees) {
        SuperByteBuffer part = CachedBuffers.partial(model, state);
        // Moving to the hinge, rotating about Z, then moving back turns the bar about a Z-parallel
        // axis through (pivotX, PIVOT_Y), leaving z untouched.
        part.translate(pivotX, HoseNozzleHandlebars.PIVOT_Y, 0f)
                .rotateZDegrees(degrees)
                .translate(-pivotX, -HoseNozzleHandlebars.PIVOT_Y, 0f);
        // The block's packed light is applied, and the bar is drawn in the cutout layer, so
        // transparent texels are clipped.
        part.light(light).renderInto(ms, buffer.getBuffer(RenderType.cutout()));
    }
}
