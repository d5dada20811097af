// Stand-in for Sable: dev.ryanhcode.sable.physics.callback.FragileBlockCallback, breaks a fragile block a body runs into.
package dev.ryanhcode.sable.physics.callback;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback.CollisionResult;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class FragileBlockCallback {
    /** The block breaks (with drops) and the body passes through. */
    public CollisionResult onHit(ServerLevel level, BlockPos pos, BlockState state, Vector3d hitPos) {
        level.destroyBlock(pos, true);
        return new CollisionResult(JOMLConversion.ZERO, true);
    }
}
