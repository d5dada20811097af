/*
 * Builds a two-bogey car on a 40-block track row and drives it east off the row's end. Only the
 * front bogey may count as off track, and the car must not count as derailed, since it still rides
 * on its rear bogey. Pressed against the end for another 60 ticks, it must tell the driver once
 * and stay off. With the lever released and the track extended to X2, it must rerail within 60
 * ticks and say so once. Driver and train are kept in fields so cleanUp can run after a failed
 * assertion too.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A two-bogey car driven off the track end loses its front bogey only, and puts it back when track is laid under it. */
class TrainDerailmentTest {
    private static final int Y = 100;
    private static final int Z = 100;
    private static final int X0 = 9000;
    private static final int X1 = 9040;
    private static final int X2 = 9080;

    private SableTrain train;
    private Cabs.Driver driver;

    @AfterEach
    void cleanUp() {
        if (driver != null) driver.leave();
        // Clears up to X2 rather than X1, because the test lays a second stretch from X1+1 to X2.
        clearTrackRow(train, X0, X2, Y, Z);
    }

    @Test
    void theFrontBogeyLeavesAtTheTrackEndStaysOffWithoutRepeatsAndRerailsOnceTrackIsLaid() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // Far enough back to meet the end faster than the buffer-stop speed.
        BlockPos front = new BlockPos(X0 + 10, Y + 1, Z);
        // The rear bogey sits 5 blocks behind the front one, at X0+5. The two stone blocks above
        // it, there and one block east, give the build a deck that joins it to the front cab,
        // which is why two bogeys are asserted below.
        BlockPos rear = front.offset(-5, 0, 0);
        level.setBlock(rear, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        for (BlockPos deck : new BlockPos[] {rear.above(), rear.above().relative(Direction.EAST)})
            level.setBlock(deck, Blocks.STONE.defaultBlockState(), 3);
        driver = Cabs.driver(level);
        train = Cabs.build(level, front, Direction.EAST, driver.getUUID(), "Half Off");
        assertNotNull(train);
        assertEquals(2, train.car().bogeys().size());

        Cabs.takeControls(driver, train);
        driver.zza = 1;
        // The loop stops as soon as either flag is set, so the next three assertions see the first
        // moment off track and not some later state.
        for (int i = 0; i < 600 && !train.hasOffTrackBogey() && !train.isDerailed(); i++) TestServer.tick(1);
        assertTrue(train.hasOffTrackBogey(), "the front bogey ran off the end");
        assertFalse(train.isDerailed(), "the car rides on its rear bogey");
        assertEquals(1, train.offTrackBogeyCount());

        // Pressed against the end, the bogey has no rail under it: it stays off, told once.
        TestServer.tick(60);
        assertTrue(train.hasOffTrackBogey());
        // Counting the messages checks that the notice is given once and not repeated on every
        // tick the bogey stays off.
        assertEquals(1, driver.heard("A bogey left the rails"));
        assertEquals(0, driver.heard("Back on the rails"));

        // The lever is released before the new track is laid, so the car is not driven on once the
        // bogey is back on rails.
        driver.zza = 0;
        layTrack(X1 + 1, X2, Y, Z);
        for (int i = 0; i < 60 && train.hasOffTrackBogey(); i++) TestServer.tick(1);
        assertFalse(train.hasOffTrackBogey(), "the bogey went back on the new track");
        assertFalse(train.isDerailed());
        assertEquals(1, driver.heard("Back on the rails"));
    }
}
