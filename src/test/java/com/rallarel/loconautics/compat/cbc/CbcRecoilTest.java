/*
 * Checks Create Big Cannons recoil on a Sable train by spawning a solid shot either inside a saved
 * train car's plot or at the matching spot in the open world. It then reads the car body's linear
 * velocity. bodyVelocityAfterShot loads the saved train and removes it again on every call, so the
 * two tests share no state.
 */
package com.rallarel.loconautics.compat.cbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotProjectile;

class CbcRecoilTest {

    @Test
    void aShellFiredFromACarPushesTheTrainBack() {
        Vector3d velocity = bodyVelocityAfterShot(true);
        // The shot moves +x at 4 per tick, so the push must be backward along x (below -1) with no
        // sideways part at all.
        assertTrue(velocity.x < -1 && velocity.z == 0, "body velocity " + velocity);
    }

    @Test
    void aShellFiredBesideTheTrainInTheOpenWorldLeavesItAlone() {
        // Compares against an all-zero vector exactly, so any push at all fails the test.
        assertEquals(new Vector3d(), bodyVelocityAfterShot(false));
    }

    /**
     * Fires a shot east (the car's forward) from just ahead of a standing car's stone, in the car's
     * plot or at the same place in the world, and gives the car body's velocity.
     */
    private static Vector3d bodyVelocityAfterShot(boolean fromThePlot) {
        ServerLevel level = TestServer.level();
        // The same z, 460, is passed to removeSavedTrain in finally.
        SableTrain train = TrainFixtures.savedTrain("Railway Gun", 460);
        try {
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            // In the plot, the muzzle is one block above the plot's centre block, on the car's
            // stone. Otherwise it is a fixed world position at the same z row.
            BlockPos muzzle = fromThePlot ? sub.getPlot().getCenterBlock().above() : new BlockPos(5010, 66, 460);
            SolidShotProjectile shot = CBCEntityTypes.SHOT.get().create(level);
            // Adding 1.5 to x and 0.5 to y and z puts the shot at the centre of the block just
            // east of the muzzle. For example, a muzzle at x 5010 gives x 5011.5.
            shot.setPos(muzzle.getX() + 1.5, muzzle.getY() + 0.5, muzzle.getZ() + 0.5);
            shot.setDeltaMovement(4, 0, 0);

            assertTrue(level.addFreshEntity(shot));
            // Its recoil is given as it joins; it flies no further here.
            shot.discard();
            // The train's speed must be negative only for the in-plot shot, matching the sign of
            // the expected body velocity.
            assertEquals(fromThePlot, train.speed() < 0, "train speed " + train.speed());
            return RigidBodyHandle.of(sub).getLinearVelocity(new Vector3d());
        } finally {
            TrainFixtures.removeSavedTrain(train, 460);
        }
    }
}
