package com.rallarel.loconautics.compat.cbc;

import com.rallarel.loconautics.common.impact.ImpactSpread;
import com.rallarel.loconautics.common.impact.TrainImpacts;
import com.rallarel.loconautics.common.impact.TrainKnockback;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

/**
 * Reacts to Create Big Cannons shells for our rail-vehicle physics:
 * a shell hit derails and launches a train, and firing applies recoil.
 *
 * <p>Each interaction is gated by its own {@link LoconauticsConfig} toggle.
 */
public final class CbcTrainCompat {

    private CbcTrainCompat() {}

    /** Minimum horizontal delta-v of an impact, so even light shells launch the train. */
    static final double KNOCKBACK_BASE_SPEED = 15.0;
    /**
     * Upward push as a fraction of the horizontal push. For example, momentum 10 floors to 15
     * horizontal, which adds 9 upward.
     */
    static final double KNOCKBACK_UPWARD = 0.6;

    /**
     * Speeds below this count as zero, which avoids normalising by a near-zero length.
     */
    private static final double MIN_SPEED = 0.0001;

    /** Shell impact: blast the struck train off the rails and launch it. */
    public static void onShellImpact(Level level, HitResult hitResult, ProjectileContext shellContext) {
        // Only the server acts. Client-side calls return without effect.
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        AbstractCannonProjectile projectile = shellContext.projectile;
        Vec3 projectileVelocity = projectile.getDeltaMovement();

        // Mass times speed is used directly as a delta-v magnitude, with no division by train
        // mass.
        double momentum = projectile.getProjectileMass() * projectileVelocity.length();
        Vec3 shellDirection = direction(projectileVelocity);

        // Global knockback: push every sub-level, independent of the derailment toggle below.
        if (LoconauticsConfig.CBC_GLOBAL_KNOCKBACK_ENABLED.get()) {
            // This applies even when derailing is disabled, since that check comes after.
            TrainKnockback.applyKnockbackToAllSubLevels(sl, impactDeltaV(momentum, shellDirection));
        }

        // Derailment stays behind its own toggle.
        if (!LoconauticsConfig.CBC_DERAIL_ENABLED.get()) {
            return;
        }

        // The struck sub-level is found from the hit position, not from the projectile.
        SubLevel hitSubLevel = Sable.HELPER.getContaining(level, hitResult.getLocation());
        if (hitSubLevel == null) {
            return;
        }
        var train = SableTrainRegistry.bySubLevel(hitSubLevel.getUniqueId());
        // A train without a car is skipped, so neither throwOff nor spread runs.
        if (train == null || train.car() == null) {
            return;
        }
        ServerSubLevel ssl = SubLevelData.resolve(sl, train.car().subLevelId());
        if (ssl == null) {
            return;
        }
        // The same delta-v goes to the struck train and is spread to the rest of the consist.
        Vector3d deltaV = impactDeltaV(momentum, shellDirection);
        TrainImpacts.throwOff(train, ssl, deltaV);
        // spread the impact to the rest of the consist.
        ImpactSpread.spread(sl, train, deltaV, true);
    }

    /** Firing: push the firing rail vehicle backwards along the shot axis. */
    public static void onShellFired(Level level, AbstractCannonProjectile projectile) {
        if (!(level instanceof ServerLevel)) {
            return;
        }
        if (!LoconauticsConfig.CBC_RECOIL_ENABLED.get()) {
            return;
        }
        Vec3 velocity = projectile.getDeltaMovement();
        double speed = velocity.length();
        if (speed < MIN_SPEED) {
            return;
        }
        Vec3 shotDir = direction(velocity);

        // The lookup samples 1.5 blocks back along the shot axis, so a shell already ahead of the
        // vehicle still resolves to the one that fired it.
        SubLevel firingSubLevel = Sable.HELPER.getContaining(level,
            projectile.position().subtract(shotDir.scale(1.5)));
        if (firingSubLevel == null) {
            return;
        }
        var train = SableTrainRegistry.bySubLevel(firingSubLevel.getUniqueId());
        // Unlike impacts, recoil does not require train.car().
        if (train == null) {
            return;
        }

        // recoil proportional to the shell's momentum, directed backwards to its flight path.
        double recoilSpeed = projectile.getProjectileMass() * speed;
        Vec3 recoil = shotDir.scale(-recoilSpeed);
        TrainKnockback.applyRailRecoil(train, new Vector3d(recoil.x, recoil.y, recoil.z));
    }

    private static Vec3 direction(Vec3 velocity) {
        double speed = velocity.length();
        // Zero velocity falls back to straight up, so the caller never gets a NaN direction.
        return speed > MIN_SPEED ? velocity.scale(1.0 / speed) : new Vec3(0, 1, 0);
    }

    private static Vector3d impactDeltaV(double momentum, Vec3 shellDirection) {
        // Light shells are floored at KNOCKBACK_BASE_SPEED. For example, momentum 5 along +x gives
        // (15, 9, 0), while momentum 20 gives (20, 12, 0).
        double horizontal = Math.max(momentum, KNOCKBACK_BASE_SPEED);
        double upward = horizontal * KNOCKBACK_UPWARD;
        return new Vector3d(
            shellDirection.x * horizontal,
            shellDirection.y * horizontal + upward,
            shellDirection.z * horizontal);
    }
}
