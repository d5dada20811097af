package com.rallarel.loconautics.content.hatch;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.slant.SlantFrame;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

/**
 * Renderer for {@link FluidHatchBlockEntity}. Draws a static base plus a lid
 * that folds open about its hinge based on the hatch's smoothed
 * {@link FluidHatchBlockEntity#lid} fraction.
 *
 * <p>The models are authored for facing {@link Direction#DOWN}; {@code orient()}
 * rotates them onto the actual facing.</p>
 */
public class HatchRenderer extends SafeBlockEntityRenderer<FluidHatchBlockEntity> {

    /** Lid angle when fully open, in degrees. */
    private static final float OPEN_DEGREES = 105.0f;

    /**
     * The context is not used. Models come from CachedBuffers at render time.
     */
    public HatchRenderer(BlockEntityRendererProvider.Context context) {}

    /** Partial model for the static base; subclasses may swap it. */
    protected PartialModel baseModel(FluidHatchBlockEntity be) {
        return LoconauticsPartialModels.HATCH_FLUID_BASE;
    }

    /** Partial model for the lid; subclasses may swap it. */
    protected PartialModel lidModel(FluidHatchBlockEntity be) {
        return LoconauticsPartialModels.HATCH_FLUID_LID;
    }

    @Override
    protected void renderSafe(FluidHatchBlockEntity be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffers, int light, int overlay) {

        // Easing turns the linear lid fraction into a quadratic ease-in-out. A fraction of 0.25
        // gives 0.125, or 13.125° of the 105°.
        final float t = ease(be.lid.getValue(partialTicks));
        final float angle = t * OPEN_DEGREES;
        Direction outward = be.getBlockState().getValue(FluidHatchBlock.FACING);
        // Hinge line in block units in the model's frame: 4/16 up and 13/16 along Z.
        final float pivotHeight = 0.25f;
        final float hingeToBack = 0.8125f;

        // Balanced by popPose at the end, so slant, lift and raise offsets don't leak into other
        // renders.
        ms.pushPose();
        // A slant rotates the whole mount frame, lid included
        SlantSide side = be.getBlockState().getValue(SlantSide.SLANT);
        // Order matters. The slant is applied first, so the lift and the raise offset below are
        // taken inside the slanted frame.
        if (side.isSlanted()) {
            ms.mulPose(SlantFrame.of(side).partToMount());
        }
        // Lift from the boiler attachment, applied under the whole mount
        ms.translate(0.0, BoilerAttach.lift(be.getBlockState()), 0.0);
        // A raised hatch sits half a block against its facing
        if (be.getBlockState().getValue(FluidHatchBlock.RAISED)) {
            // Example: facing NORTH gives +0.5 on Z. This matches the 0.5 that HatchWaterSocket
            // adds to the dock point.
            Direction exitDir = outward.getOpposite();
            ms.translate(exitDir.getStepX() * 0.5, exitDir.getStepY() * 0.5, exitDir.getStepZ() * 0.5);
        }

        // Base
        SuperByteBuffer base = CachedBuffers.partial(this.baseModel(be), be.getBlockState());
        orient(base, outward);
        base.light(light).renderInto(ms, buffers.getBuffer(RenderType.cutout()));

        // Lid
        SuperByteBuffer lid = CachedBuffers.partial(this.lidModel(be), be.getBlockState());
        orient(lid, outward);

        // Turn the lid about its center so the hinge sits on the chosen edge;
        // a south-facing hatch gets an extra half turn.
        int hingePos = be.getBlockState().getValue(FluidHatchBlock.LID_HINGE);
        // Example: LID_HINGE 1 on a SOUTH-facing hatch gives 90 + 180 = 270°.
        float hingeDeg = hingePos * 90.0f
                + (outward == Direction.SOUTH ? 180.0f : 0.0f);
        if (hingeDeg != 0.0f) {
            lid.center().rotateYDegrees(hingeDeg).uncenter();
        }

        // Moves the hinge line to the origin, swings the lid and moves it back, so it pivots on
        // the hinge and not the model origin.
        lid.translate(0, pivotHeight, hingeToBack)
           .rotateXDegrees(angle)
           .translate(0, -pivotHeight, -hingeToBack)
           .light(light)
           .renderInto(ms, buffers.getBuffer(RenderType.cutout()));

        ms.popPose();
    }

    // -- Orientation helper ----------------------------------------------

    /**
     * Rotates a {@link SuperByteBuffer} of a model authored facing
     * {@link Direction#DOWN} onto {@code up}.
     */
    private static void orient(SuperByteBuffer buf, Direction up) {
        // Rotating about the block center keeps the model inside its own cell.
        buf.center();
        switch (up) {
            case UP     -> buf.rotateXDegrees(180);
            case NORTH  -> buf.rotateXDegrees(90);
            case SOUTH  -> buf.rotateXDegrees(270);
            case WEST   -> buf.rotateYDegrees(90).rotateXDegrees(90);
            case EAST   -> buf.rotateYDegrees(270).rotateXDegrees(90);
            default     -> {} // DOWN needs no rotation
        }
        buf.uncenter();
    }

    /**
     * Maps 0 to 0, 0.5 to 0.5 and 1 to 1, symmetric about the midpoint.
     */
    private static float ease(float t) {
        return t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
    }
}
