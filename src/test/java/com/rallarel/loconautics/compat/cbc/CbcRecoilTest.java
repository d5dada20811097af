package com.rallarel.loconautics.compat.cbc;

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
        ServerLevel level = TestServer.level();
        SableTrain train = TrainFixtures.savedTrain("Railway Gun", 460);
        try {
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            // Fired east (the car's forward) from just ahead of the car's stone, in the car's plot.
            BlockPos muzzle = sub.getPlot().getCenterBlock().above();
            SolidShotProjectile shot = CBCEntityTypes.SHOT.get().create(level);
            shot.setPos(muzzle.getX() + 1.5, muzzle.getY() + 0.5, muzzle.getZ() + 0.5);
            shot.setDeltaMovement(4, 0, 0);

            assertTrue(level.addFreshEntity(shot));
            Vector3d velocity = RigidBodyHandle.of(sub).getLinearVelocity(new Vector3d());
            assertTrue(velocity.x < -1 && velocity.z == 0, "body velocity " + velocity);
            assertTrue(train.speed() < 0, "train speed " + train.speed());
        } finally {
            TrainFixtures.removeSavedTrain(train, 460);
        }
    }
}
