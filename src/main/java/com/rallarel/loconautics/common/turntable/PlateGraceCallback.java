/*
 * Wraps a Sable block collision callback so that, when a turntable plate's edge block hits a
 * fixed-world block, the wrapped response is replaced by a zero-vector result flagged true. Every
 * other collision goes to the wrapped callback, or gets NONE when there is none. graceApplies
 * decides this using the physics system that is currently stepping, resolving both positions to
 * sub-levels through SableCompanion.
 */
package com.rallarel.loconautics.common.turntable;

import com.rallarel.loconautics.foundation.debug.TurntableTrace;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Gives the edge blocks of a turntable plate grace against the fixed world:
 * such a collision gets an empty response instead of the wrapped callback's.
 * Contacts with other sub-levels are left to the wrapped callback.
 */
public final class PlateGraceCallback implements BlockSubLevelCollisionCallback {
    /**
     * May be null, in which case collisions without grace get CollisionResult.NONE.
     */
    private final BlockSubLevelCollisionCallback inner;

    public PlateGraceCallback(@Nullable BlockSubLevelCollisionCallback inner) {
        this.inner = inner;
    }

    @Override
    public BlockSubLevelCollisionCallback.CollisionResult sable$onCollision(BlockPos blockPos,
            @Nullable BlockPos otherBlockPos, Vector3d hitPos, double impactVelocity) {
        // The cheap null and any-plate checks run before the sub-level lookups in graceApplies; a
        // null otherBlockPos never gets grace.
        if (otherBlockPos != null && TurntableRegistry.anyPlate() && graceApplies(blockPos, otherBlockPos)) {
            return new BlockSubLevelCollisionCallback.CollisionResult(new Vector3d(), true);
        }
        return this.inner == null
                ? BlockSubLevelCollisionCallback.CollisionResult.NONE
                : this.inner.sable$onCollision(blockPos, otherBlockPos, hitPos, impactVelocity);
    }

    private static boolean graceApplies(BlockPos blockPos, BlockPos otherBlockPos) {
        // Grace is possible only during a physics step; outside one the system is null and this
        // returns false.
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.getCurrentlySteppingSystem();
        ServerLevel level = system == null ? null : system.getLevel();
        if (level == null) return false;
        // Chunk coordinates come from an arithmetic shift that floors, so x=37 gives chunk 2 and
        // x=-1 gives chunk -1. The block must lie in a sub-level that is a registered plate.
        if (!(SableCompanion.INSTANCE.getContaining(level, blockPos.getX() >> 4, blockPos.getZ() >> 4)
                instanceof ServerSubLevel plate) || !TurntableRegistry.isPlate(plate.getUniqueId())) {
            return false;
        }
        /* only contact with the fixed world gets grace, not with other sub-levels */
        if (SableCompanion.INSTANCE.getContaining(level, otherBlockPos.getX() >> 4, otherBlockPos.getZ() >> 4) != null)
            return false;
        // A block counts as an edge when any of its four horizontal neighbours is air. A block
        // with air to its east gets grace, while an interior block enclosed by plate blocks falls
        // through to false.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(blockPos.relative(side)).isAir()) {
                // Logging is throttled per plate with an interval of 40 game ticks.
                if (TurntableTrace.due("grace" + plate.getUniqueId(), level.getGameTime(), 40)) {
                    TurntableTrace.log("grace plate " + plate.getUniqueId().toString().substring(0, 8)
                            + " edge " + blockPos.toShortString() + " world " + otherBlockPos.toShortString());
                }
                return true;
            }
        }
        return false;
    }
}
