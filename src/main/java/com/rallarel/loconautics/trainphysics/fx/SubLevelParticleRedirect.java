/*
 * Routes a block's particle spawn by whether its position falls in a sub-level. With no containing
 * sub-level, the call goes to the level unchanged. Otherwise the position is mapped through the
 * sub-level's pose and the velocity through that pose's rotation only, and the result is spawned
 * through ParticleWorldLock so it keeps world coordinates. toWorld and dirToWorld make the same
 * choice of pose, so position and velocity always use the same one.
 */
package com.rallarel.loconautics.trainphysics.fx;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Particles emitted by blocks that sit in a sub-level. Such blocks report positions and
 * velocities in the sub-level's plot frame; this moves both into the world frame before the
 * particle is spawned, and spawns it {@linkplain ParticleWorldLock world-locked} so the car does
 * not carry it along. Outside a sub-level the particle is spawned as given.
 */
public final class SubLevelParticleRedirect {
    private SubLevelParticleRedirect() {
    }

    /** Level.addParticle, from plot coordinates when the point lies in a sub-level. */
    public static void addParticle(Level level, ParticleOptions options, double x, double y, double z,
                                   double dx, double dy, double dz) {
        // The containing sub-level is looked up by the block cell holding the point, in the plot
        // coordinates the emitter gave.
        SubLevel sub = Sable.HELPER.getContaining(level, BlockPos.containing(x, y, z));
        if (sub == null) {
            // No sub-level: the point is already in world space, so the lock is not held.
            level.addParticle(options, x, y, z, dx, dy, dz);
            return;
        }
        Vec3 at = toWorld(sub, new Vec3(x, y, z));
        // The velocity uses transformNormal, so a car turned a quarter turn about Y turns a drift
        // along X into one along Z without adding the car's offset.
        Vec3 motion = dirToWorld(sub, new Vec3(dx, dy, dz));
        ParticleWorldLock.addParticle(level, options, at.x, at.y, at.z, motion.x, motion.y, motion.z);
    }

    /** Level.addAlwaysVisibleParticle, from plot coordinates when the point lies in a sub-level. */
    public static void addAlwaysVisibleParticle(Level level, ParticleOptions options, boolean force,
                                                double x, double y, double z, double dx, double dy, double dz) {
        SubLevel sub = Sable.HELPER.getContaining(level, BlockPos.containing(x, y, z));
        if (sub == null) {
            level.addAlwaysVisibleParticle(options, force, x, y, z, dx, dy, dz);
            return;
        }
        Vec3 at = toWorld(sub, new Vec3(x, y, z));
        Vec3 motion = dirToWorld(sub, new Vec3(dx, dy, dz));
        ParticleWorldLock.addAlwaysVisibleParticle(level, options, force, at.x, at.y, at.z, motion.x, motion.y, motion.z);
    }

    /**
     * A client sub-level is placed by its render pose, the one its blocks are drawn with, so the
     * particle leaves the drawn emitter; otherwise the logical pose is used.
     */
    private static Vec3 toWorld(SubLevel sub, Vec3 local) {
        return sub instanceof ClientSubLevel client
                ? client.renderPose().transformPosition(local)
                : sub.logicalPose().transformPosition(local);
    }

    /** Velocities are directions: rotated by the same pose, never translated. */
    private static Vec3 dirToWorld(SubLevel sub, Vec3 local) {
        return sub instanceof ClientSubLevel client
                ? client.renderPose().transformNormal(local)
                : sub.logicalPose().transformNormal(local);
    }
}
