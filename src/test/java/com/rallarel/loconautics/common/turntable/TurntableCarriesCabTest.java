package com.rallarel.loconautics.common.turntable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A cab driven onto a turntable's plate is held to the plate's track, and turns with the plate. */
class TurntableCarriesCabTest {
    private static final int Y = 100, Z = 60, P = 2360, X0 = 2330;

    @Test
    void aCabStandingOnAPlateTurnsWithItAndStaysOnItsTrack() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(P, Y - 2, Z);
        TurntableBearingBlockEntity bearing = TrainFixtures.railedPlate(level, P, Y, Z);
        SubLevel plate = SubLevelContainer.getContainer(level).getSubLevel(bearing.getSubLevelID());
        TrainFixtures.layTrack(X0, P - 5, Y, Z);
        Cabs.Driver driver = Cabs.driver(level);
        SableTrain train = Cabs.build(level, new BlockPos(P - 7, Y + 1, Z), Direction.EAST, driver.getUUID(), "Turned Cab");
        try {
            // The driver takes the cab onto the plate, lets go of the lever past its middle, and it stops at the plate's end.
            Cabs.takeControls(driver, train);
            driver.zza = 1;
            for (int i = 0; i < 300 && (driver.zza == 1 || train.speed() > 0); i++) {
                TestServer.tick(1);
                if (train.car().carriage().activeSub() == plate && body(train).x > P) driver.zza = 0;
            }
            assertEquals(0, train.speed());
            Vector3d before = body(train);

            TrainFixtures.turnPlate(level, pos, 90);
            TestServer.tick(30);

            // The cab turned with the plate and stands where it stood on the plate's track, which now runs along z.
            assertEquals(90.0, Math.abs(bearing.getTargetAngleDegrees()), 1e-3);
            assertEquals(bearing.getTargetAngleDegrees(), TrainFixtures.yaw(SableTrainSpawner.carBody(train)), 1e-3);
            assertFalse(train.isDerailed());
            assertSame(plate, train.car().carriage().activeSub());
            Vector3d after = body(train);
            assertEquals(P + 0.5, after.x, 1e-3);
            assertEquals(before.x - (P + 0.5), Math.abs(after.z - (Z + 0.5)), 0.1);
        } finally {
            driver.leave();
            // Breaking the bearing takes its plate away.
            TrainFixtures.clearTrackRow(train, X0, P + 4, Y - 2, Z);
        }
    }

    private static Vector3d body(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train));
    }
}
