/*
 * Checks that a portal cut hides a carriage's blocks from world ray casts. A saved train is first
 * hit by a ray through the stone above its plot centre. Then PortalColliders applies a cut
 * covering the whole sub-level, and the same ray must miss. The finally block clears the colliders
 * before it removes the train.
 */
package com.rallarel.loconautics.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.portal.PortalColliders;
import com.rallarel.loconautics.trainphysics.portal.PortalCut;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.Test;

/** A ray passes through the blocks of a carriage that its portal cut hides, as a portal twin's are. */
class PortalCutClipTest {

    @Test
    void aRayPassesThroughTheBlocksACarriagesPortalCutHides() {
        ServerLevel level = TestServer.level();
        SableTrain train = TrainFixtures.savedTrain("Portal Runner", 520);
        try {
            // The stone is the block one above the plot's centre in the car's sub-level. The ray
            // is built around its centre.
            BlockPos stone = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId())
                    .getPlot().getCenterBlock().above();
            // The ray runs six blocks along x, from three blocks before the stone's centre to
            // three past it, and stops only at collider shapes.
            ClipContext ray = new ClipContext(Vec3.atCenterOf(stone).add(-3, 0, 0), Vec3.atCenterOf(stone).add(3, 0, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.EMPTY);
            assertEquals(stone, level.clip(ray).getBlockPos(), "the car's stone stops the ray");

            // The cut is keyed by the car's sub-level id and covers every block of it.
            PortalColliders.apply(level, train.car().subLevelId(), PortalCut.everything(train.car().subLevelId()));
            assertEquals(HitResult.Type.MISS, level.clip(ray).getType());
        } finally {
            // Colliders are cleared before the train is removed, even when an assertion failed, so
            // no cut stays registered for the next test.
            PortalColliders.clear(train.car().subLevelId());
            TrainFixtures.removeSavedTrain(train, 520);
        }
    }
}
