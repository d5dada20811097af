package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.forgetSchedule;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.station;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A scheduled train turned ghost moves only as it would loaded, toward its stop, and takes its body back beside a player. */
class ScheduledGhostTest {
    /**
     * A 400-block row at z 4900, long enough for the train to unload its chunks while a player
     * stands elsewhere.
     */
    private static final int Y = 100;
    private static final int Z = 4900;
    private static final int X0 = 24000;
    private static final int X1 = 24400;

    @Test
    void aGhostHeldForWantOfRotationStaysPutAndTakesItsBodyBackBesideItsOwner() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // "Far Field" is 10 blocks in, behind the train starting at 40; "Terminus" is 350 blocks
        // in, ahead of it to the east.
        BlockPos farField = new BlockPos(X0 + 10, Y, Z + 1), terminus = new BlockPos(X0 + 350, Y, Z + 1);
        station(level, farField, "Far Field");
        station(level, terminus, "Terminus");
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 40, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Ghost Express");
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        // The owner player is made now but only joins the server later, so no player holds the
        // train's chunks while it is held.
        ServerPlayer owner = new ServerPlayer(TestServer.server(), level, new GameProfile(UUID.randomUUID(), "owner"));
        try {
            Cabs.linkSteering(train);
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("create:destination", "Far Field"),
                    entry("create:destination", "Terminus"))));
            // Past Far Field, the train sets out east for Terminus.
            SableScheduleRuntime.get(train.id()).currentEntry = 1;
            // Waits up to 300 ticks for the train to reach a speed of at least 0.1.
            for (int i = 0; i < 300 && train.speed() < 0.1; i++) TestServer.tick(1);
            assertTrue(train.speed() >= 0.1, "on its way east to Terminus: " + train.speed());

            // The engine goes: the transmission stops turning and the schedule holds the train.
            level.setBlock(SubLevelBlocks.find(SableTrainSpawner.carBody(train), SmallEngineBlockEntity.class).getBlockPos(),
                    Blocks.AIR.defaultBlockState(), 3);
            for (int i = 0; i < 100; i++) TestServer.tick(1);
            assertTrue(train.scheduleHold(), "held for want of rotation");
            // The rail cursor's x is the reference position used both while the train is a ghost
            // and after.
            double x = TrainResidency.railCursor(train.car()).x;

            // Nothing holds its chunks: they unload, and it stays put as a ghost.
            TestServer.tick(ServerChunkCache.UNLOAD_DELAY + 300);
            assertTrue(train.isGhost(), "its body went with its chunks");
            // A held ghost must not advance; it may drift by at most half a block from where it
            // stopped.
            assertEquals(x, TrainResidency.railCursor(train.car()).x, 0.5, "held, it stays where it stopped");

            // Its owner walks back beside it.
            owner.moveTo(x, Y + 2, Z + 2.5, 0f, 0f);
            TestServer.server().getPlayerList().placeNewPlayer(owner);
            // Up to 100 ticks for the ghost to take its body back once the owner is beside it.
            for (int i = 0; i < 100 && train.isGhost(); i++) TestServer.tick(1);
            assertFalse(train.isGhost(), "it took its body back beside its owner");
        } finally {
            // The owner leaves the player list before the conductor and the train are cleaned up.
            TestServer.server().getPlayerList().remove(owner);
            owner.discard();
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(farField, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(terminus, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
