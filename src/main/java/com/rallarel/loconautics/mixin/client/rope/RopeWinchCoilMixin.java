/*
 * Adds a steel cable coil to Simulated's rope winch after the winch renders its own components. It
 * draws only when the SteelCableHolderBehaviour has attached strands and the winch's rope holder
 * is not attached. The coil texture is scrolled by the winch's client angle, read through
 * RopeWinchBlockEntityAccessor, with a sign chosen from FACING and the axis flag. The model is
 * then rotated with the same three angles the connector knot uses.
 */
package com.rallarel.loconautics.mixin.client.rope;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.pulley.AbstractPulleyRenderer;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchRenderer;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the steel cable coil on Simulated's rope winch while it holds steel cable strands and no rope, scrolled and
 * rotated like the winch's own coil.
 */
@Mixin(value = RopeWinchRenderer.class, remap = false)
public abstract class RopeWinchCoilMixin {

    @Inject(method = "renderComponents", at = @At("RETURN"))
    private void loconautics$renderSteelCableCoil(final RopeWinchBlockEntity be, final float partialTicks,
                                                  final PoseStack ms, final MultiBufferSource buffer,
                                                  final int light, final int overlay, final CallbackInfo ci) {

        final SteelCableHolderBehaviour holder = be.getBehaviour(SteelCableHolderBehaviour.TYPE);

        // Without the behaviour or any strand ids, nothing is drawn.
        if (holder == null || holder.attachedStrandIds().isEmpty()) {
            return;
        }

        // An attached rope takes precedence, so the steel coil appears only on a winch that holds
        // no rope.
        if (be.getRopeHolder().isAttached()) {
            return;
        }

        final BlockState state = be.getBlockState();
        final SuperByteBuffer coil = CachedBuffers.partial(LoconauticsPartialModels.STEEL_CABLE_WINCH_COIL, state);

        coil.light(light);

        final Direction facing = state.getValue(DirectionalKineticBlock.FACING);
        final boolean alongFirst = state.getValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE);
        // Picks the scroll sign. DOWN has a negative axis direction, so it always gets 1. For
        // other facings the sign is 1 when "axis direction is negative" equals alongFirst. For
        // example, NORTH with alongFirst true gives 1, and SOUTH with alongFirst true gives -1.
        final float speed = facing == Direction.DOWN ? facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? 1 : -1
                : facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE == alongFirst ? 1 : -1;

        // The angle is interpolated by partialTicks, so the scroll advances smoothly between
        // ticks.
        AbstractPulleyRenderer.scrollCoil(coil, LoconauticsSpriteShifts.STEEL_CABLE_WINCH_COIL,
                ((RopeWinchBlockEntityAccessor) be).loconautics$getClientAngle().getValue(partialTicks),
                speed);

        // Follows the same orientation rules as the connector knot. For example, facing UP with
        // alongFirst false gives zRot 270, yaw horizontalAngle(UP)+90 and zRotLast 0.
        final float zRotLast = alongFirst ^ facing.getAxis() == Direction.Axis.Z ? 90 : 0;
        final float yRot = AngleHelper.horizontalAngle(facing) + (!alongFirst && facing.getAxis() == Direction.Axis.Y ? 90 : 0);
        final float zRot = facing == Direction.UP ? 270 : facing == Direction.DOWN ? 90 : 0;

        // Unlike the knot, the coil gets no attachment offset and no extra quarter turn. The
        // push/pop around renderInto leaves the caller's PoseStack as it was.
        ms.pushPose();
        coil.rotateCentered((float) (zRot / 180F * Math.PI), Direction.SOUTH)
                .rotateCentered((float) (yRot / 180F * Math.PI), Direction.UP)
                .rotateCentered((float) (zRotLast / 180F * Math.PI), Direction.SOUTH)
                .renderInto(ms, buffer.getBuffer(RenderType.solid()));
        ms.popPose();

    }

}
