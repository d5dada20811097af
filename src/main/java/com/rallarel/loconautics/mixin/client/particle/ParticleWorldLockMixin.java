/*
 * Stores a per-particle flag when the particle is constructed, and that flag answers Sable's
 * question of whether the particle should care about intersecting sub-levels. A particle built
 * while ParticleWorldLock.active() returned true reports false for its whole lifetime, even after
 * the lock ends. The other two Sable hooks return true unconditionally.
 */
package com.rallarel.loconautics.mixin.client.particle;

import com.rallarel.loconautics.trainphysics.fx.ParticleWorldLock;

import dev.ryanhcode.sable.api.particle.ParticleSubLevelKickable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Particles created while {@link ParticleWorldLock} is active stop caring about intersecting sub-levels, so their world
 * coordinates are not turned into sub-level-local positions.
 */
@Mixin(Particle.class)
public abstract class ParticleWorldLockMixin implements ParticleSubLevelKickable {

    /**
     * Assigned once at the end of the constructor and never changed afterwards.
     */
    @Unique
    private boolean loconautics$worldLocked;

    @Inject(method = "<init>(Lnet/minecraft/client/multiplayer/ClientLevel;DDD)V", at = @At("RETURN"))
    private void loconautics$captureWorldLock(final ClientLevel level, final double x, final double y, final double z,
                                              final CallbackInfo ci) {

        // The hook is sampled at RETURN of the (level, x, y, z) constructor, so the lock state at
        // creation time decides the flag.
        this.loconautics$worldLocked = ParticleWorldLock.active();

    }

    @Override
    public boolean sable$shouldCareAboutIntersectingSubLevels() {

        return !this.loconautics$worldLocked;
    }

    @Override
    public boolean sable$shouldKickFromTracking() {

        return true;
    }

    @Override
    public boolean sable$shouldCollideWithTrackingSubLevel() {

        return true;
    }

}
