package com.rallarel.loconautics.mixin.client.whistle;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rallarel.loconautics.content.analogcontroller.WhistleHonks;
import com.rallarel.loconautics.content.analogcontroller.WhistleStrength;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity;
import com.simibubi.create.content.decoration.steamWhistle.WhistleSoundInstance;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link WhistleHonks} sound the whistle and scales its volume and steam particles by the honk strength.
 */
@Mixin(value = WhistleBlockEntity.class, remap = false)
public abstract class WhistleHornMixin {

  /** Particle speed factor at zero strength; full strength gives 1. */
  private static final float MIN_JET = 0.4f;

  /**
   * Only read after keepAlive, when tickAudio has an instance.
   */
  @Shadow protected WhistleSoundInstance soundInstance;

  /**
   * Treats the whistle as powered while {@link WhistleHonks} reports it honking.
   */
  @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 0)
  private boolean loconautics$honk(boolean powered) {
    // The first boolean local stored in tick is taken as the powered state, so a honk sounds the
    // whistle even without a signal.
    return powered || WhistleHonks.isHonking(((WhistleBlockEntity) (Object) this).getBlockPos());
  }

  /**
   * Passes the current honk strength to the sound instance after it is kept alive.
   */
  @Inject(method = "tickAudio", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/decoration/steamWhistle/WhistleSoundInstance;keepAlive()V", shift = At.Shift.AFTER))
  private void loconautics$pressureVolume(WhistleBlock.WhistleSize size, boolean powered, CallbackInfo ci) {
    // keepAlive was just called on the instance, so it exists here.
    float strength = WhistleHonks.strength(((WhistleBlockEntity) (Object) this).getBlockPos());
    ((WhistleStrength) soundInstance).loconautics$setStrength(strength);
  }

  /**
   * Thins and slows the steam particles by honk strength, and moves their origin out by half a block when the whistle
   * is raised.
   */
  @WrapOperation(method = "tickAudio", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"))
  private void loconautics$liftedJet(Level level, ParticleOptions data, double x, double y, double z,
      double mx, double my, double mz, Operation<Void> original) {
    WhistleBlockEntity self = (WhistleBlockEntity) (Object) this;
    float strength = WhistleHonks.strength(self.getBlockPos());

    // Below full strength, a particle is emitted with probability equal to the strength.
    if (strength < 1.0f && level.random.nextFloat() > strength)
      return;

    // Velocity factor from MIN_JET at zero strength up to 1 at full strength.
    float push = MIN_JET + (1 - MIN_JET) * strength;

    // Shift the origin half a block outward when raised.
    BlockState state = self.getBlockState();
    // The property check leaves states without RAISED unshifted.
    if (state.hasProperty(BoilerAttach.RAISED) && state.getValue(BoilerAttach.RAISED)) {
      Direction out = WhistleBlock.getAttachedDirection(state).getOpposite();
      // Matches the half-block lift in WhistleRendererRaiseMixin, so the steam comes from the
      // drawn whistle.
      x += out.getStepX() * 0.5;
      y += out.getStepY() * 0.5;
      z += out.getStepZ() * 0.5;
    }

    // Only the velocity is scaled; the particle type and count per call are unchanged.
    original.call(level, data, x, y, z, mx * push, my * push, mz * push);
  }
}
