package com.rallarel.loconautics.mixin.client.whistle;

import com.rallarel.loconautics.content.analogcontroller.WhistleStrength;
import com.simibubi.create.content.decoration.steamWhistle.WhistleSoundInstance;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores a honk strength on the whistle sound (see {@link WhistleStrength} and {@link WhistleHornMixin}) and caps the
 * volume by it after each tick.
 */
@Mixin(value = WhistleSoundInstance.class, remap = false)
public abstract class WhistleSoundInstanceMixin extends AbstractTickableSoundInstance implements WhistleStrength {

  /** The volume cap at zero strength. */
  private static final float QUIETEST = 0.2f;

  /** The current honk strength; starts at full so the volume is uncapped until a strength is set. */
  @Unique private float loconautics$strength = 1.0f;

  /**
   * Needed only so this class compiles against the superclass constructor.
   */
  protected WhistleSoundInstanceMixin(SoundEvent sound, SoundSource source, RandomSource random) {
    super(sound, source, random);
  }

  /** Records the honk strength. */
  @Override
  public void loconautics$setStrength(float strength) {
    this.loconautics$strength = strength;
  }

  /**
   * Caps the volume at QUIETEST plus the strength's share of the rest, after the tick has set it, so it is only ever
   * lowered.
   */
  @Inject(method = "tick", at = @At("RETURN"))
  private void loconautics$capVolume(CallbackInfo ci) {
    // For example, strength 0.5 caps the volume at 0.2 + 0.8 × 0.5 = 0.6, strength 0 at 0.2, and
    // strength 1 at 1.
    this.volume = Math.min(this.volume, QUIETEST + (1 - QUIETEST) * loconautics$strength);
  }
}
