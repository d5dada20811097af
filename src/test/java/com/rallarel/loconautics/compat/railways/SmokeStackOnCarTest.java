/*
 * Checks that a lit Railways smokestack assembled into a moving sub-level car emits its particles
 * at the car's world position, not inside the car's plot. The stack is placed in the shared test
 * level, assembled as a single-block car, and pushed along world +x. Each sampled tick, the
 * level's recorded particles are compared against the stack mouth mapped from plot to world
 * coordinates. The car is removed in the finally block, so no sub-level stays in the shared level
 * for other tests.
 */
package com.rallarel.loconautics.compat.railways;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.railwayteam.railways.RailwaysContent;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.sable.SubLevelData;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A lit Railways smokestack on a moving car puffs at its place in the world, not in the car's plot. */
class SmokeStackOnCarTest {
    @Test
    void aLitSmokestackOnAMovingCarSmokesAtTheCarsWorldPosition() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(9500, 120, 500);
        level.setBlock(pos, RailwaysContent.SMOKESTACK_BLOCK.defaultBlockState(), 3);
        ServerSubLevel car = SubLevelAssemblyUtil.assembleSingleBlock(level, pos, "smokestack");
        try {
            // A velocity along world x with zero spin, so the car slides without turning; the
            // first assertion below needs it to end more than 2 blocks past its start x.
            RigidBodyHandle.of(car).addLinearAndAngularVelocity(new Vector3d(4, 0, 0), new Vector3d());
            TestServer.tick(10);
            BlockPos plot = car.getPlot().getCenterBlock();
            // Half a block above the block centre is the stack's top face, expressed in plot
            // coordinates.
            Vec3 plotMouth = Vec3.atCenterOf(plot).add(0, 0.5, 0);
            boolean atMouth = false;
            // The mouth is mapped to world space again on every tick because the car keeps moving,
            // and a puff counts only if it is within 0.5 of that tick's mapped mouth.
            for (int i = 0; i < 5; i++) {
                TestServer.tick(1);
                Vector3d at = SubLevelData.worldOf(car, new Vector3d(plotMouth.x, plotMouth.y, plotMouth.z));
                Vec3 mouth = new Vec3(at.x, at.y, at.z);
                atMouth |= level.recordedParticles().stream().anyMatch(puff -> new Vec3(puff.x(), puff.y(), puff.z()).distanceTo(mouth) < 0.5);
            }
            assertTrue(SubLevelData.position(car).x > pos.getX() + 2, "the car moved on");
            assertTrue(atMouth, "the smoke leaves the stack's mouth where the car is");
            // A 2-block radius around the unmapped plot mouth catches any puff emitted in plot
            // coordinates instead of world ones.
            assertFalse(level.recordedParticles().stream().anyMatch(puff -> new Vec3(puff.x(), puff.y(), puff.z()).distanceTo(plotMouth) < 2),
                    "none in the car's plot");
        } finally {
            // Runs even when an assertion fails, so the car never outlives the test.
            SubLevelContainer.getContainer(level).removeSubLevel(car, SubLevelRemovalReason.REMOVED);
        }
    }
}
