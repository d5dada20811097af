/*
 * Spawns smoke particles at a tracked point. track converts the point from sub-level space to
 * world space on each call. It keeps the movement since the previous call as particle velocity.
 * trail and puff both spawn through spawn, and both are thinned by shader-pack use and the
 * adaptive scale from SmokeGovernor. stop resets tracking, so the next track starts with zero
 * motion.
 */
package com.rallarel.loconautics.foundation.smoke;

import com.rallarel.loconautics.foundation.particle.ShaderPacks;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SmokeEmitter {
    private Vec3 at = Vec3.ZERO;
    private Vec3 motion = Vec3.ZERO;

    private boolean tracking;

    private float trailCharge;

    private static final double MAX_MOTION = 1.5;

    private static final int PACK_THINNING = 2;

    /**
     * A point inside a client sub-level is mapped to world space through that sub-level's render
     * pose; any other point is returned as given.
     */
    public static Vec3 toWorld(Vec3 local) {
        ClientSubLevel sub = Sable.HELPER.getContainingClient(BlockPos.containing(local));

        return sub == null ? local : sub.renderPose().transformPosition(local);
    }

    public void track(Vec3 local) {
        Vec3 world = toWorld(local);

        // The first call after construction or stop has no previous point, so motion starts at
        // zero.
        Vec3 delta = tracking ? world.subtract(at) : Vec3.ZERO;

        // Larger jumps are treated as teleports rather than movement.
        motion = delta.lengthSqr() > MAX_MOTION * MAX_MOTION ? Vec3.ZERO : delta;
        at = world;
        tracking = true;
    }

    public void stop() {
        tracking = false;
        trailCharge = 0.0F;
        motion = Vec3.ZERO;
    }

    public Vec3 position() {
        return at;
    }

    /**
     * Equals 1 or 2 divided by a scale in [0.25, 1], so it ranges from 1 to 8. Example: a shader
     * pack at scale 0.5 gives 4.
     */
    public static float thinning() {
        int capped = ShaderPacks.inUse() ? PACK_THINNING : 1;

        return capped / SmokeGovernor.scale();
    }

    public boolean trail(Level level, SmokeOptions options, float perTick) {
        // Example: perTick 0.5 with thinning 2 adds 0.25, so a particle appears every fourth call;
        // at most one spawns per call, and any surplus carries over.
        trailCharge += perTick / thinning();

        if (trailCharge < 1.0F)
            return false;

        trailCharge -= 1.0F;
        spawn(level, options, 0.0);

        return true;
    }

    public void puff(Level level, SmokeOptions options, int count, double radius) {
        // Example: count 10 with thinning 4 gives round(2.5) = 3; the count never drops below one.
        int thinned = Math.max(1, Math.round(count / thinning()));

        for (int i = 0; i < thinned; i++) {
            spawn(level, options, radius);
        }
    }

    private void spawn(Level level, SmokeOptions options, double radius) {
        double dx = 0.0;
        double dz = 0.0;

        if (radius > 0.0) {
            double angle = level.random.nextDouble() * (float) (Math.PI * 2.0);
            // Taking the square root spreads points evenly over the disc's area instead of
            // bunching them at the centre.
            double reach = radius * Math.sqrt(level.random.nextDouble());

            dx = Math.cos(angle) * reach;
            dz = Math.sin(angle) * reach;
        }

        level.addAlwaysVisibleParticle(
            options, true,
            at.x + dx, at.y, at.z + dz,
            motion.x, motion.y, motion.z
        );
    }
}
