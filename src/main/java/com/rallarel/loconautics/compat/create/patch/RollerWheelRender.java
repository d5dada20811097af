/*
 * Takes over Create's roller rendering for rollers on sub-levels. render asks RollerAnimator for
 * the drum angle; a null angle, or a state with no horizontal facing, returns false and leaves the
 * roller to Create. Otherwise it draws the filter slot, then the drum lowered and turned by that
 * angle, then the frame, with drum and frame sharing one cutout-mipped buffer.
 */
package com.rallarel.loconautics.compat.create.patch;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringRenderer;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws a Create roller that rides a sub-level. Create turns the drum by render time times the
 * current speed, which jumps whenever the speed changes; here the drum shows the angle
 * {@link RollerAnimator} integrates from the sub-level's motion. Rollers off sub-levels are left
 * to Create.
 */
@OnlyIn(Dist.CLIENT)
public final class RollerWheelRender {

  /** How far in front of its block the drum sits: one block and a pixel. */
  private static final float DRUM_REACH = 17 / 16f;
  /** The drum hangs this far below the block's own height. */
  private static final double DRUM_DROP = 0.25;

  private RollerWheelRender() {
  }

  /**
   * Draws the roller's filter, drum and frame.
   *
   * @return true when it drew the roller, so Create's own draw must be skipped; false for a roller
   *     the animator does not track (not on a sub-level)
   */
  public static boolean render(RollerBlockEntity be, float partialTicks, PoseStack ms,
                               MultiBufferSource buffer, int light, int overlay) {
    // A null angle is how the animator marks a roller it does not track.
    Float angle = RollerAnimator.angle(be, partialTicks);
    BlockState state = be.getBlockState();
    // The property check comes first because getValue throws for a property the state lacks.
    if (angle == null || !state.hasProperty(HorizontalDirectionalBlock.FACING)) {
      return false;
    }
    Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
    // Drum and frame share this consumer; the filter draws through buffer itself.
    VertexConsumer vb = buffer.getBuffer(RenderType.cutoutMipped());

    // Create's renderer draws the filter slot before the roller; skipping its draw must not hide it.
    FilteringRenderer.renderOnBlockEntity(be, partialTicks, ms, buffer, light, overlay);

    // The drop is applied between push and pop, so only the drum is lowered and the frame drawn
    // afterwards sits at the block's own height.
    ms.pushPose();
    ms.translate(0, -DRUM_DROP, 0);
    // Read from the last call up: the drum model is turned side-on and its hub moved to the
    // origin, spun about the X axis by the drum angle, turned to the roller's facing, then moved
    // out in front of the block.
    CachedBuffers.partial(AllPartialModels.ROLLER_WHEEL, state)
        .translate(Vec3.atLowerCornerOf(facing.getNormal()).scale(DRUM_REACH))
        .rotateCentered(AngleHelper.rad(AngleHelper.horizontalAngle(facing)), Direction.UP)
        .rotateXDegrees(-angle)
        .translate(0, -0.5, 0.5)
        .rotateYDegrees(90)
        .light(light)
        .renderInto(ms, vb);
    ms.popPose();

    // The frame model faces south, so it is turned half a turn further than the facing.
    CachedBuffers.partial(AllPartialModels.ROLLER_FRAME, state)
        .rotateCentered(AngleHelper.rad(AngleHelper.horizontalAngle(facing) + 180), Direction.UP)
        .light(light)
        .renderInto(ms, vb);
    // True tells the caller that the filter, drum and frame are all drawn, so Create's own draw
    // must be skipped.
    return true;
  }
}
