/*
 * Two scenarios, each on its own z row. In the first, a one-bogey car is turned ghost, and the
 * test waits until the chunk holding a stone 90 blocks ahead has unloaded. It then asks for speed
 * 0.8 every tick for 600 ticks; the ghost's rail cursor must end past x0+60 but short of the
 * stone. In the second, a ghost wagon stands 210 blocks ahead of a cab driven at full lever for
 * 900 ticks. The cab must exceed 0.5, never bring its front bogey past x0+228, and end almost
 * still.
 */
package com.rallarel.loconautics.trainphysics.spacing;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Ghosts keep their distance: a ghost stops short of a block on its rail, a loaded train short of a ghost. */
class GhostSpacingTest {
    private static final int Y = 100;

    @Test
    void aGhostStopsShortOfABlockOnItsRailInAnUnloadedChunk() {
        ServerLevel level = TestServer.level();
        int x0 = 24000, z = 4700, x1 = x0 + 200;
        layTrack(x0, x1, Y, z);
        BlockPos stone = new BlockPos(x0 + 100, Y + 1, z);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        SableTrain train = car(level, new BlockPos(x0 + 10, Y + 1, z), "Stone Ghost");
        try {
            ghost(level, x0 + 10, z);
            // Waits the server's unload delay plus 20 ticks, so the stone's chunk, with nobody
            // near it, has unloaded before the ghost is asked to move.
            TestServer.tick(ServerChunkCache.UNLOAD_DELAY + 20);
            assertFalse(level.isLoaded(stone), "the stone's chunk unloaded");
            for (int i = 0; i < 600; i++) {
                // The target speed is set again on every tick, so the ghost keeps trying to run on
                // and only its spacing rule can hold it back.
                train.setTargetSpeed(0.8);
                TestServer.tick(1);
            }
            assertTrue(train.isGhost());
            double x = TrainResidency.railCursor(train.car()).x;
            // Past x0+60 shows it ran well beyond its start at x0+10; below the stone's x shows it
            // stopped before the stone.
            assertTrue(x > x0 + 60 && x < stone.getX(), "the ghost ran on and stopped short of the stone: " + x);
        } finally {
            level.setBlock(stone, Blocks.AIR.defaultBlockState(), 3);
            clearTrackRow(train, x0, x1, Y, z);
        }
    }

    @Test
    void aLoadedCabSlowsToAStopBehindAGhostWagon() {
        ServerLevel level = TestServer.level();
        int x0 = 24000, z = 4800, x1 = x0 + 300;
        layTrack(x0, x1, Y, z);
        SableTrain wagon = car(level, new BlockPos(x0 + 230, Y + 1, z), "Ghost Wagon");
        Cabs.Driver driver = null;
        SableTrain cab = null;
        try {
            ghost(level, x0 + 230, z);
            driver = Cabs.driver(level);
            cab = Cabs.build(level, new BlockPos(x0 + 20, Y + 1, z), Direction.EAST, driver.getUUID(), "Loaded Cab");
            Cabs.takeControls(driver, cab);
            driver.zza = 1;
            double fastest = 0;
            for (int i = 0; i < 900; i++) {
                TestServer.tick(1);
                fastest = Math.max(fastest, cab.speed());
                // Checked on every tick, so even a brief run past x0+228, two blocks behind the
                // wagon's bogey at x0+230, fails the test.
                assertTrue(cab.car().bogeys().get(0).rail().center().x < x0 + 228, "the cab keeps behind the ghost");
            }
            assertTrue(wagon.isGhost(), "nobody near the wagon");
            assertFalse(cab.isDerailed());
            // Demanding more than 0.5 shows the cab was really moving, so its stop comes from
            // slowing for the ghost rather than from never getting up to speed.
            assertTrue(fastest > 0.5, "the cab came up fast: " + fastest);
            assertTrue(Math.abs(cab.speed()) < 0.05, "and stands behind the ghost: " + cab.speed());
        } finally {
            if (driver != null) driver.leave();
            if (cab != null) SableTrainSpawner.remove(cab);
            clearTrackRow(wagon, x0, x1, Y, z);
        }
    }

    /** A one-bogey car with a stone deck, assembled on the track. */
    private static SableTrain car(ServerLevel level, BlockPos bogey, String name) {
        // The stone goes one block above and one block west of the bogey, giving the assembly a
        // deck block.
        level.setBlock(bogey.above().relative(Direction.WEST), Blocks.STONE.defaultBlockState(), 3);
        return TrainFixtures.car(level, bogey, name);
    }

    /** A player above the car turns it ghost with the debug command and leaves before the next tick. */
    private static void ghost(ServerLevel level, int x, int z) {
        TrainFixtures.Watcher watcher = new TrainFixtures.Watcher(level);
        // Pitch 90 is looking straight down, so the watcher, 6 blocks above the row, faces the car
        // below.
        watcher.moveTo(x + .5, Y + 6, z + .5, 0f, 90f);
        TestServer.server().getPlayerList().placeNewPlayer(watcher);
        try {
            assertTrue(watcher.run("/dbgloco ghost force").get(0).endsWith("it should be a ghost now"));
        } finally {
            // The watcher is removed and discarded at once, so on the next tick no player is near
            // the car to bring it back.
            TestServer.server().getPlayerList().remove(watcher);
            watcher.discard();
        }
        TestServer.tick(1);
    }
}
