/*
 * Draws the engine's moving parts without Flywheel. It returns at once when the level supports
 * visualization, so nothing is drawn twice. Both pistons come from one partial model. The second
 * piston is turned 180 degrees about the block centre, and its shake is sampled half a cycle
 * later. Only the row's head adds a spinning output half shaft.
 */
package com.rallarel.loconautics.content.combustion;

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

import org.joml.Vector3f;

/**
 * Draws the two {@link EnginePistons} with their shake and, on the row's head, the output half
 * shaft. Skipped when Flywheel visualization is available.
 */
public class SmallEngineRenderer extends KineticBlockEntityRenderer<SmallEngineBlockEntity> {

    public SmallEngineRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(SmallEngineBlockEntity be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        if (VisualizationManager.supportsVisualization(be.getLevel())) {
            return;
        }

        BlockState state = be.getBlockState();
        float yaw = EnginePistons.yaw(state);
        piston(ms, buffer, state, light, yaw, be.pistonShake(partialTicks, 0));
        // A phase of pi puts the second piston's shake half a cycle behind the first, so the two
        // pistons move out of step.
        piston(ms, buffer, state, light, yaw + 180, be.pistonShake(partialTicks, (float) Math.PI));

        if (be.isHead()) { //only the head draws the output shaft
            Direction output = SmallEngineBlock.output(state);
            Direction.Axis axis = output.getAxis();
            SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, output);
            // The angle is derived from this block entity's position and the shaft axis, keeping
            // the shaft in step with the kinetic network.
            kineticRotationTransform(shaft, be, axis, getAngleForBe(be, be.getBlockPos(), axis), light);
            shaft.renderInto(ms, buffer.getBuffer(RenderType.solid()));
        }
    }

    private static void piston(PoseStack ms, MultiBufferSource buffer, BlockState state,
                               int light, float yaw, Vector3f shake) {
        SuperByteBuffer piston = CachedBuffers.partial(EnginePistons.model(state), state);
        // `center`/`uncenter` make the yaw turn about the block centre instead of its corner, and
        // the shake offset is added to the rotated model.
        piston.center().rotateYDegrees(yaw).uncenter()
                .translate(shake.x, shake.y, shake.z);
        // Pistons use the cutout layer, while the shaft goes to the solid layer.
        piston.light(light).renderInto(ms, buffer.getBuffer(RenderType.cutout()));
    }
}
