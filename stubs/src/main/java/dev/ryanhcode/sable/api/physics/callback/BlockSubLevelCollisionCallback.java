// Stand-in for Sable: dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback, asked when a block is hit in a collision.
package dev.ryanhcode.sable.api.physics.callback;

import dev.ryanhcode.sable.companion.math.JOMLConversion;
import net.minecraft.core.BlockPos;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface BlockSubLevelCollisionCallback {
    /** The answer to a hit: a velocity change to add, and whether the contact is dropped. */
    record CollisionResult(Vector3dc velocityChange, boolean ignoreContact) {
        public static final CollisionResult NONE = new CollisionResult(JOMLConversion.ZERO, false);
    }

    CollisionResult sable$onCollision(BlockPos blockPos, @Nullable BlockPos otherBlockPos, Vector3d hitPos, double impactVelocity);
}
