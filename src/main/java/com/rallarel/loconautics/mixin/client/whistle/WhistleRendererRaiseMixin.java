/*
 * Lifts the whistle's rendering by half a block while it is raised: a pose is pushed at the head
 * of renderSafe and popped at its return, so any translation applied in between covers everything
 * the renderer draws that frame.
 */
package com.rallarel.loconautics.mixin.client.whistle;

import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity;
import com.simibubi.create.content.decoration.steamWhistle.WhistleRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the whistle's rendering half a block outward, opposite its attached direction, when the whistle is raised.
 */
@Mixin(value = WhistleRenderer.class, remap = false)
public abstract class WhistleRendererRaiseMixin {
  /**
   * Pushes a pose and applies the lift when raised.
   */
  @Inject(method = "renderSafe", at = @At("HEAD"))
  private void loconautics$liftStart(WhistleBlockEntity be, float partialTicks, PoseStack ms,
      MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
    // Pushed unconditionally so the pop in liftEnd is always matched, whether or not the whistle
    // is raised.
    ms.pushPose();
    BlockState state = be.getBlockState();
    // The WhistleBlock check runs first, so RAISED is only read from a whistle block's state.
    if (state.getBlock() instanceof WhistleBlock
        && state.getValue(BoilerAttach.RAISED)) {
      Direction out = WhistleBlock.getAttachedDirection(state).getOpposite();
      // Steps are unit values, so this moves half a block along one axis; attached DOWN gives UP
      // and a (0, 0.5, 0) shift.
      ms.translate(out.getStepX() * 0.5, out.getStepY() * 0.5, out.getStepZ() * 0.5);
      return;
    }
  }

  /**
   * Pops the lift.
   */
  @Inject(method = "renderSafe", at = @At("RETURN"))
  private void loconautics$liftEnd(WhistleBlockEntity be, float partialTicks, PoseStack ms,
      MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
    // Balances the push made in liftStart.
    ms.popPose();
  }
}
