package com.rallarel.loconautics.content.explosive;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Blast-wave sublevel displacement: every sublevel within range of an explosion gets a one-shot outward
 * (+ upward) velocity kick. Server-side, inverse-square falloff with a linear taper to the radius edge.
 * Gated by {@link LoconauticsConfig#EXPLOSION_SUBLEVEL_PUSH_ENABLED}.
 */
public final class ExplosionSubLevelPush
{
	/** Clamp radius floor so near-zero-distance points don't blow the inverse-square term to infinity. */
	static final double MIN_DISTANCE = 1.0;

	private ExplosionSubLevelPush()
	{
	}

	public static void apply(ServerLevel level, Vec3 center, float power)
	{
		// An unset config entry counts as disabled.
		if(LoconauticsConfig.EXPLOSION_SUBLEVEL_PUSH_ENABLED == null
				|| !LoconauticsConfig.EXPLOSION_SUBLEVEL_PUSH_ENABLED.get())
			return;

		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if(container == null)
			return;

		// Negative power clamps to a zero radius, so such explosions push nothing.
		double radius = Math.max(0.0, power) * LoconauticsConfig.EXPLOSION_SUBLEVEL_PUSH_RADIUS_MULTIPLIER.get();
		if(radius <= 0)
			return;
		double strength = power * LoconauticsConfig.EXPLOSION_SUBLEVEL_PUSH_STRENGTH.get();
		// The 0.1 floor keeps the division finite even if MIN_DISTANCE is set to zero or below.
		double minDistance = Math.max(0.1, MIN_DISTANCE);
		double upward = LoconauticsConfig.EXPLOSION_SUBLEVEL_PUSH_UPWARD.get();

		for(ServerSubLevel sub : container.getAllSubLevels())
		{
			if(sub == null || sub.isRemoved())
				continue;
			RigidBodyHandle handle = RigidBodyHandle.of(sub);
			if(handle == null)
				continue;

			// The plot's centre block, offset to its middle, is the point measured against the
			// blast.
			Vector3d localCenter = new Vector3d(
					sub.getPlot().getCenterBlock().getX() + 0.5,
					sub.getPlot().getCenterBlock().getY() + 0.5,
					sub.getPlot().getCenterBlock().getZ() + 0.5);
			Vector3d worldCenter = sub.logicalPose().transformPosition(localCenter, new Vector3d());
			double dx = worldCenter.x - center.x;
			double dy = worldCenter.y - center.y;
			double dz = worldCenter.z - center.z;
			double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if(dist > radius)
				continue;

			// Inverse-square with radius floor (no singularity at center), scaled by a linear falloff so the
			// knockback reaches zero exactly at the radius cap.
			double clampedDist = Math.max(dist, minDistance);
			// Example: minDistance 1, dist 4, radius 8 gives 1/16 times a taper of 0.5, so
			// magnitude is strength / 32.
			double inverseSquare = (minDistance * minDistance) / (clampedDist * clampedDist);
			double edgeTaper = 1.0 - (dist / radius);
			double magnitude = strength * inverseSquare * edgeTaper;
			// Also skips every body when the strength setting is zero or negative, since both
			// factors here are never negative.
			if(magnitude <= 1.0E-4)
				continue;

			// Radial outward kick (straight up at the center), plus an upward component scaled by the
			// configured factor.
			Vector3d dir = dist > 1.0E-4
					? new Vector3d(dx, dy, dz).div(dist)
					: new Vector3d(0.0, 1.0, 0.0);
			Vector3d dv = new Vector3d(dir).mul(magnitude);
			// The upward part adds to the radial kick, so total speed exceeds magnitude when
			// upward is positive.
			dv.y += magnitude * upward;

			// Wake the body before applying the velocity change.
			container.physicsSystem().getPipeline().wakeUp(sub);
			// Zero angular change: the blast moves bodies but never spins them.
			handle.addLinearAndAngularVelocity(dv, new Vector3d());
			ForceTrace.deltaV(sub, ForceSource.EXPLOSION, dv, new Vector3d(sub.logicalPose().position()),
					"blast wave");
		}
	}
}
