/*
 * Checks that a level explosion gives nearby sub-level rigid bodies a velocity kick that scales
 * with distance, and leaves bodies past the blast reach still. Two bodies are allocated in the
 * shared test level by body(), one blast is fired, and each body's linear velocity is read through
 * its rigid-body handle. The finally block removes both sub-levels so later tests sharing the
 * server level never meet them.
 */
package com.rallarel.loconautics.content.explosive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.TestServer;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class ExplosionSubLevelPushTest {

    @Test
    void blastKicksNearbySubLevelsOutwardAndUpButNotThoseBeyondItsReach() {
        ServerLevel level = TestServer.level();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel near = body(container, 2083, 70, 500);
        ServerSubLevel far = body(container, 2100, 70, 500);
        try {
            // Power 4: reach 4 x 3 = 12 blocks, strength 4 x 2 = 8. The near body is 3 blocks east:
            // 8 x (1/9) x (1 - 3/12) = 2/3 outward, plus 0.3 of that upward.
            level.explode(null, 2080.5, 70.5, 500.5, 4.0F, Level.ExplosionInteraction.NONE);
            Vector3d v = RigidBodyHandle.of(near).getLinearVelocity(new Vector3d());
            assertEquals(2.0 / 3.0, v.x, 1e-9);
            // The upward part is 0.3 x 2/3 = 0.2.
            assertEquals(0.2, v.y, 1e-9);
            // Blast and bodies share z 500.5, so there is no sideways push.
            assertEquals(0.0, v.z, 1e-9);
            // The far body sits 2100.5 - 2080.5 = 20 blocks east, past the 12-block reach, so its
            // velocity stays exactly zero.
            assertEquals(0.0, RigidBodyHandle.of(far).getLinearVelocity(new Vector3d()).length(), 1e-12);
        } finally {
            container.removeSubLevel(near, SubLevelRemovalReason.REMOVED);
            container.removeSubLevel(far, SubLevelRemovalReason.REMOVED);
        }
    }

    /** A sub-level whose plot centre block sits at the given world block. */
    private static ServerSubLevel body(ServerSubLevelContainer container, int x, int y, int z) {
        // The sub-level starts at an identity pose and is moved by replacing its logical pose, not
        // by moving any block.
        ServerSubLevel sub = container.allocateNewSubLevel(new Pose3d());
        BlockPos center = sub.getPlot().getCenterBlock();
        // The third vector is the centre block's centre in plot space; with no rotation and scale
        // 1, that centre lands on (x+0.5, y+0.5, z+0.5).
        sub.logicalPose().set(new Pose3d(new Vector3d(x + 0.5, y + 0.5, z + 0.5), new Quaterniond(),
                new Vector3d(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5), new Vector3d(1, 1, 1)));
        return sub;
    }
}
