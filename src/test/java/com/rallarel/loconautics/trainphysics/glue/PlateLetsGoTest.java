package com.rallarel.loconautics.trainphysics.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.common.turntable.sequence.TurntableSpeedModifier;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.network.packets.turntablebearing.TurntableConfigurePacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A cab that left a turntable's plate for world track is no longer held to the plate. */
class PlateLetsGoTest {
    private static final int Y = 100, Z = 3460, P = 17360, X0 = 17330, X1 = 17400;

    @Test
    void aCabDrivenOffThePlateStaysWhereItStoppedWhileTheEmptyPlateTurnsHalfRound() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(P, Y - 2, Z);
        TurntableBearingBlockEntity bearing = TrainFixtures.turntableBearing(level, pos, Direction.UP);
        for (int x = P - 4; x <= P + 4; x++) {
            level.setBlock(new BlockPos(x, Y - 1, Z), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, Y, Z), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
        }
        TrainFixtures.spinCog(bearing);
        TrainFixtures.layTrack(X0, P - 5, Y, Z);
        TrainFixtures.layTrack(P + 5, X1, Y, Z);
        Cabs.Driver driver = Cabs.driver(level);
        SableTrain train = Cabs.build(level, new BlockPos(P - 7, Y + 1, Z), Direction.EAST, driver.getUUID(), "Leaving Cab");
        try {
            // The driver takes the cab across the plate and onto the world track beyond, and lets it stop there.
            Cabs.takeControls(driver, train);
            driver.zza = 1;
            for (int i = 0; i < 400 && (driver.zza == 1 || train.speed() > 0); i++) {
                TestServer.tick(1);
                if (body(train).x > P + 14) driver.zza = 0;
            }
            assertEquals(0, train.speed());
            assertNull(train.car().carriage().activeSub());
            Vector3d before = body(train);
            double yaw = yaw(train);

            FakePlayer operator = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "operator"));
            operator.moveTo(P + 0.5, Y, Z + 3.5, 0, 0);
            NetworkRegistry.deliver(true, new TurntableConfigurePacket(pos, List.of(
                    new TurntableInstruction(TurntableInstructionType.TURN_ANGLE, TurntableSpeedModifier.FORWARD, 180),
                    new TurntableInstruction(TurntableInstructionType.END))), operator);
            level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
            TestServer.tick(45);

            // The plate turned half round; the cab still stands on the world track where it stopped.
            assertEquals(180.0, Math.abs(bearing.getTargetAngleDegrees()), 1e-3);
            assertEquals(0.0, before.distance(body(train)), 0.05);
            assertEquals(yaw, yaw(train), 1e-3);
        } finally {
            driver.leave();
            level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.AIR.defaultBlockState());
            // Breaking the bearing takes its plate away.
            TrainFixtures.clearTrackRow(train, X0, X1, Y - 2, Z);
        }
    }

    private static Vector3d body(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train));
    }

    /** The body's turn about the world's up axis, in degrees. */
    private static double yaw(SableTrain train) {
        Vector3d x = SableTrainSpawner.carBody(train).logicalPose().transformNormal(new Vector3d(1, 0, 0));
        return Math.toDegrees(Math.atan2(-x.z, x.x));
    }
}
