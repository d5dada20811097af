package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Draws the lever and the doors of a firebox controller, and leaves everything else to the
 * baked model. Draws nothing when visualization is supported for the level.
 */
public class FireboxRenderer extends SafeBlockEntityRenderer<FireboxBlockEntity> {
    /** Fully open angles, in degrees from the closed pose. */
    static final float LEVER_DEGREES = 82.1f;
    /**
     * The left door uses this angle negated, so the two doors swing apart.
     */
    static final float DOOR_DEGREES = 58.8f;

    /** Where the lever hangs from, in the model's own (unrotated) block space. */
    static final float[] LEVER_PIVOT = pivot(8, 12, -1);

    /** Both doors share it. */
    static final float[] DOOR_PIVOT = pivot(8, 13, -0.5f);

    /** Converts pixel coordinates to block units. */
    private static float[] pivot(float x, float y, float z) {
        return new float[]{x / 16f, y / 16f, z / 16f};
    }

    public FireboxRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Quartic ease-out of the swing fraction, clamped to {@code 0..1}. */
    static float openProgress(float swing) {
        // The doors move fast early and settle slowly. Swing 0.5 gives 1 - 0.5^4 = 0.9375.
        float left = 1f - Mth.clamp(swing, 0f, 1f);
        return 1f - left * left * left * left;
    }

    @Override
    protected void renderSafe(FireboxBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        // Nothing to draw here when visualization is supported.
        if (VisualizationManager.supportsVisualization(be.getLevel()))
            return;
        BlockState state = be.getBlockState();
        // Only the controller draws a lever and doors. Extensions draw nothing here.
        if (state.getValue(FireboxBlock.EXTENSION))
            return;

        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        float yaw = 180 - facing.toYRot();
        // Fully open once the door open time reaches 10.
        float openness = openProgress(be.getDoorOpenTime(partialTicks) / 10f);

        // Moving pieces only; the body beneath them is the baked model's job.
        swing(ms, buffer, state, light, LoconauticsPartialModels.FIREBOX_LEVER_ARM, yaw, LEVER_PIVOT, LEVER_DEGREES * openness);
        swing(ms, buffer, state, light, LoconauticsPartialModels.FIREBOX_DOOR_LEFT, yaw, DOOR_PIVOT, -DOOR_DEGREES * openness);
        swing(ms, buffer, state, light, LoconauticsPartialModels.FIREBOX_DOOR_RIGHT, yaw, DOOR_PIVOT, DOOR_DEGREES * openness);
    }

    private static void swing(PoseStack ms, MultiBufferSource buffer, BlockState state, int light,
            PartialModel model, float yaw, float[] pivot, float degrees) {
        SuperByteBuffer part = CachedBuffers.partial(model, state);
        // A raised block draws its moving parts half a block higher.
        float lift = state.getValue(BoilerAttach.RAISED) ? 0.5f : 0f;
        // The pivot rotation acts on the model before the yaw. That is why the pivots are given in
        // unrotated model space.
        part.translate(0, lift, 0).center().rotateYDegrees(yaw).uncenter()
                .translate(pivot[0], pivot[1], pivot[2])
                .rotateZDegrees(degrees)
                .translate(-pivot[0], -pivot[1], -pivot[2])
                .light(light).renderInto(ms, buffer.getBuffer(RenderType.cutout()));
    }

}
