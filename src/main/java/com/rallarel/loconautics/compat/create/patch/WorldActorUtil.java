package com.rallarel.loconautics.compat.create.patch;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared per-tick motion/cell bookkeeping for the world-affecting actor systems
 * ({@link HarvesterWorldActor}, {@link RollerWorldActor}). Pure statics; no {@code loconautics} imports.
 */
final class WorldActorUtil {
    private WorldActorUtil() {
    }

    /**
     * Snap a world-space direction vector to the nearest of the six cardinal directions by dominant
     * axis. Ties prefer UP/DOWN over the horizontal plane.
     */
    static Direction snapToCardinal(Vec3 v) {
        // Ties go to the Y axis first, then X over Z. (0.7,0.7,0) snaps to UP, and a zero vector
        // snaps to DOWN.
        double ax = Math.abs(v.x()), ay = Math.abs(v.y()), az = Math.abs(v.z());
        if (ay >= ax && ay >= az) return v.y() > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return v.x() > 0 ? Direction.EAST : Direction.WEST;
        return v.z() > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Bit pattern for a per-sub-level block position.
     */
    static long posKey(UUID worldUuid, BlockPos local) {
        // Only the UUID's low 64 bits are used. The multiply wraps modulo 2^64, and its top 32 bits
        // are XORed in, so the local part stays below 2^32 for invalidate to find.
        return worldUuid.getLeastSignificantBits() ^ ((local.asLong() * 0x9E3779B97F4A7C15L) >>> 32);
    }

    /**
     * The actor's motion state this tick: where it is in the world, which way it points along the
     * train's facing, and which way is "up" along the train's +Y.
     */
    record ForwardMotion(Vec3 worldCenter, Direction worldFacing, Direction worldUp) {
    }

    /**
     * Advances the per-tick motion check. Records {@code worldCenter} in {@code lastCenter} and returns
     * null when there isn't enough info to move forward this tick (first-seen cell, immobile, or
     * moving away), matching both actor systems' early-outs:
     * <ul>
     *     <li>no prior recorded center: records the current one and bails;</li>
     *     <li>positions effectively equal (squared-distance epsilon): bails;</li>
     *     <li>actor moved but the delta is not along the facing: bails.</li>
     * </ul>
     * Returns the resolved motion state only when the actor moved forward along its facing.
     */
    @Nullable
    static ForwardMotion advanced(ServerSubLevel sub, BlockPos localPos, Direction localFacing,
                                  Map<Long, Vec3> lastCenter) {
        // Three points (centre, one block ahead, one block up) are posed into world space and
        // compared. This gives the world facing and world up.
        Vec3 localCenter = Vec3.atCenterOf(localPos);
        Vec3 worldCenter = sub.logicalPose().transformPosition(localCenter);
        // The actor's facing in world space.
        Vec3 worldAhead = sub.logicalPose().transformPosition(
                localCenter.add(localFacing.getStepX(), 0, localFacing.getStepZ()));
        // The train's local +Y (up) to world, decomposed onto the nearest cardinal so floor/headroom
        // clearing never drifts when the train banks or rolls.
        Vec3 worldAbove = sub.logicalPose().transformPosition(localCenter.add(0, 1, 0));
        Direction worldFacing = snapToCardinal(worldAhead.subtract(worldCenter));
        Direction worldUp = snapToCardinal(worldAbove.subtract(worldCenter));

        UUID uid = sub.getUniqueId();
        long key = posKey(uid, localPos);
        // Stored before any early return, so the map always holds this tick's centre even when the
        // method returns null.
        Vec3 prev = lastCenter.put(key, worldCenter);
        if (prev == null) return null; // first sighting: nothing to compare yet
        // A squared distance of 1e-6 corresponds to a move under 0.001 blocks.
        if (worldCenter.distanceToSqr(prev) < 1e-6) return null; // immobile

        // Forward-facing gate: only act for motion along the actor's facing, so reversing never runs
        // the actor backwards.
        Vec3 facingVec = new Vec3(worldFacing.getStepX(), worldFacing.getStepY(), worldFacing.getStepZ());
        // A dot product of zero or less rejects both backward and purely sideways motion.
        if (worldCenter.subtract(prev).dot(facingVec) <= 0) return null;
        return new ForwardMotion(worldCenter, worldFacing, worldUp);
    }

    /**
     * Drops cached centers for a removed sub-level: every entry whose key, with the sub-level UUID's
     * least-significant bits XORed back out, is below 2^32.
     */
    static void invalidate(Map<Long, Vec3> lastCenter, UUID worldUuid) {
        // XOR-ing the UUID bits back out leaves the local part of the key, which is below 2^32.
        long prefix = worldUuid.getLeastSignificantBits();
        lastCenter.keySet().removeIf(k -> (k ^ prefix) < (1L << 32));
    }
}
