/*
 * Draws the bearing axle's half-shaft driver only when Flywheel visualization is unavailable. The
 * shaft points out of the axle's shaft face and spins with the block entity's kinetic rotation.
 */
package com.rallarel.loconautics.content.bearingaxle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the bearing driver ({@link AllPartialModels#SHAFT_HALF}) on the axle's shaft face
 * (rotated to match {@link BearingAxleBlock#shaftFace}).
 */
public class BearingAxleRenderer extends KineticBlockEntityRenderer<BearingAxleBlockEntity> {

    public BearingAxleRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(BearingAxleBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                              int light, int overlay) {
        // With Flywheel visualization active the shaft is drawn elsewhere, so skip this pass.
        if (VisualizationManager.supportsVisualization(be.getLevel())) {
            return;
        }

        BlockState state = be.getBlockState();
        // The shaft face decides both the model's orientation and the rotation axis; for example,
        // a north face gives a spin about Z.
        Direction shaftFace = BearingAxleBlock.shaftFace(state);
        Direction.Axis axis = shaftFace.getAxis();
        SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, shaftFace);
        // The angle comes from the kinetic rotation at the block's position for that axis. The
        // transform also applies the given light before the buffer is drawn as solid geometry.
        kineticRotationTransform(shaft, be, axis, getAngleForBe(be, be.getBlockPos(), axis), light);
        shaft.renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }
}
