/*
 * Redirects the always-visible and normal particle calls in the smoke emission's makeParticles
 * method to SubLevelParticleRedirect. Each redirect receives exactly the arguments the level call
 * would have received.
 */
package com.rallarel.loconautics.mixin.compat.railways;

import com.rallarel.loconautics.trainphysics.fx.SubLevelParticleRedirect;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// smoke stack particles go through the sub level particle redirect instead of straight to the level
@Pseudo
@Mixin(targets = "com.railwayteam.railways.content.smokestack.SmokeEmissionParams", remap = false)
public abstract class SmokeStackParticleMixin {

    /**
     * The full descriptor is shared by both redirects, so each one targets only this overload of
     * makeParticles.
     */
    private static final String MAKE_PARTICLES =
            "makeParticles(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;ZDZLnet/minecraft/world/item/DyeColor;Ljava/lang/Boolean;Z)V";

    /**
     * require = 0 lets the mixin load without failing when this call is not found in the target;
     * in that case the call stays as it was.
     */
    @Redirect(
            method = MAKE_PARTICLES,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addAlwaysVisibleParticle(Lnet/minecraft/core/particles/ParticleOptions;ZDDDDDD)V"
            ),
            require = 0
    )
    private void loconautics$alwaysVisibleToWorld(Level level, ParticleOptions options, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        // All arguments pass through unchanged, including force and the velocity components dx, dy
        // and dz; the helper decides where the particle is spawned.
        SubLevelParticleRedirect.addAlwaysVisibleParticle(level, options, force, x, y, z, dx, dy, dz);
    }

    /**
     * Also optional: if no plain addParticle call matches in makeParticles, nothing is redirected
     * and loading still succeeds.
     */
    @Redirect(
            method = MAKE_PARTICLES,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
            ),
            require = 0
    )
    private void loconautics$particleToWorld(Level level, ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        SubLevelParticleRedirect.addParticle(level, options, x, y, z, dx, dy, dz);
    }
}
