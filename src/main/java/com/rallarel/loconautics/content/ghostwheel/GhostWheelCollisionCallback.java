package com.rallarel.loconautics.content.ghostwheel;

import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Decides which contacts of a ghost-wheel pad are ignored: contacts with no other block,
 * contacts with the train's own bodies, and world contacts of railed plates.
 */
public final class GhostWheelCollisionCallback implements BlockSubLevelCollisionCallback {

    /**
     * The callback holds no state, so one instance serves every pad.
     */
    public static final GhostWheelCollisionCallback INSTANCE = new GhostWheelCollisionCallback();

    private GhostWheelCollisionCallback() {
    }

    /**
     * Whether the hit block belongs to the pad's parent car or to another ghost-wheel body.
     */
    private static boolean isOwnCar(final ServerLevel level, final BlockPos wheel, final BlockPos hit) {
        final UUID wheel_grid = subLevelIdAt(level, wheel);
        final UUID hit_grid = subLevelIdAt(level, hit);
        // A block outside any sub-level cannot belong to a car.
        if (wheel_grid == null || hit_grid == null) return false;
        final UUID carId = GhostWheelBodies.parentCarOf(wheel_grid);
        // Any block on a ghost-wheel body counts, not just those of this car, so pads of different
        // cars also pass through each other.
        return hit_grid.equals(carId) || GhostWheelBodies.parentCarOf(hit_grid) != null;
    }

    /**
     * The id of the server sub-level owning the block's chunk, or null if there is none.
     */
    private static UUID subLevelIdAt(final ServerLevel level, final BlockPos pos) {
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds toward negative
        // infinity: 17 gives 1, -1 gives -1.
        return SableCompanion.INSTANCE.getContaining(level, pos.getX() >> 4, pos.getZ() >> 4) instanceof ServerSubLevel s
                ? s.getUniqueId() : null;
    }

    @Override
    public CollisionResult sable$onCollision(final BlockPos blockPos, @Nullable final BlockPos otherBlockPos,
                                              final Vector3d hitPos, final double impactVelocity) {
        if (otherBlockPos == null) {
            // No other block involved: ignore the contact.
            return new CollisionResult(new org.joml.Vector3d(), true);
        }

        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.getCurrentlySteppingSystem();
        // With no stepping system or level the owner can't be looked up, so the contact is kept.
        if (system == null) return CollisionResult.NONE;
        ServerLevel level = system.getLevel();
        if (level == null) return CollisionResult.NONE;

        // A pad never collides with the train's own bodies.
        if (isOwnCar(level, blockPos, otherBlockPos)) return new CollisionResult(new org.joml.Vector3d(), true);

        // Against the plain world, a railed plate's pads are ignored too.
        if (subLevelIdAt(level, otherBlockPos) == null) {
            // The pad's own position gives the body it sits on.
            UUID carId = subLevelIdAt(level, blockPos);
            if (carId != null && GhostWheelBodies.isRailedPlate(carId)) {
                return new CollisionResult(new org.joml.Vector3d(), true);
            }
        }

        return CollisionResult.NONE;
    }
}
