/*
 * Holds a nesting counter above zero for the length of a Level particle call, so code that runs
 * while the particle is created can ask active() whether it should keep world coordinates. Both
 * spawn methods raise the count before the call and lower it in finally, so it returns to its
 * earlier value even when the level call throws.
 */
package com.rallarel.loconautics.trainphysics.fx;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

/**
 * Spawns particles that stay in world coordinates. A particle created while the lock is active
 * is marked by the particle mixin, so a sub-level it overlaps does not take it into its own
 * frame; smoke and spray already placed at a moving car's world position would otherwise be
 * moved a second time.
 *
 * <p>Particles are created on the client thread, inside the level's addParticle call, so the
 * lock only has to be held around that call.
 */
public final class ParticleWorldLock {
    /**
     * Open spawns; more than one when a spawn nests. Client thread only.
     */
    private static int depth;

    private ParticleWorldLock() {
    }

    /** True while a world-locked particle is being created. */
    public static boolean active() {
        // Any depth above zero counts, so when a nested spawn exits, the outer spawn stays locked.
        return depth > 0;
    }

    /** Level.addParticle with the lock held, at world coordinates and a world-frame velocity. */
    public static void addParticle(Level level, ParticleOptions options, double x, double y, double z,
                                   double dx, double dy, double dz) {
        depth++;
        try {
            level.addParticle(options, x, y, z, dx, dy, dz);
        } finally {
            depth--;
        }
    }

    /** Level.addAlwaysVisibleParticle with the lock held, for {@link SubLevelParticleRedirect}. */
    static void addAlwaysVisibleParticle(Level level, ParticleOptions options, boolean force,
                                         double x, double y, double z, double dx, double dy, double dz) {
        // Package-private: only SubLevelParticleRedirect spawns always-visible particles through
        // the lock.
        depth++;
        try {
            level.addAlwaysVisibleParticle(options, force, x, y, z, dx, dy, dz);
        } finally {
            depth--;
        }
    }
}
