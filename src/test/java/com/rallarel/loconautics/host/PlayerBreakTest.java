/*
 * Breaks a block the way a player does, through the game mode's destroyBlock, which fires the
 * break event and then the block's own break. A driver runs a one-car train into a nether portal
 * until the car gets a twin body in the nether. A second player in the nether then breaks the
 * twin's copy of the block that decks the engine. The test checks that the matching block on the
 * master body in the overworld is gone. Both drivers and the track row are cleaned up after each
 * test.
 */
package com.rallarel.loconautics.host;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Blocks broken by a player, as the game breaks them: the break event, then the block's own break. */
class PlayerBreakTest {
    /**
     * The portal stands at x 8000, and the track runs from X0 up to the block just before it.
     */
    private static final int Y = 100, Z = 2600, PORTAL_X = 8000, X0 = 7960;

    /**
     * These are fields, so cleanUp can release them even when the test fails partway.
     */
    private SableTrain train;
    private Cabs.Driver driver, breaker;

    @AfterEach
    void cleanUp() {
        // Each driver leaves only if the test got far enough to create it.
        if (driver != null) driver.leave();
        if (breaker != null) breaker.leave();
        clearTrackRow(train, X0, PORTAL_X - 1, Y, Z);
    }

    @Test
    void aPortalTwinBlockBrokenByAPlayerRemovesItsMaster() {
        ServerLevel level = TestServer.level();
        ServerLevel nether = TestServer.server().getLevel(Level.NETHER);
        // Builds a frame 4 wide (dz from -1 to 2) and 5 tall (y from -1 to 3). The outer ring is
        // obsidian, and the 2 × 3 inside holds portal blocks on the Z axis, because the frame runs
        // along z.
        for (int dz = -1; dz <= 2; dz++)
            for (int y = -1; y <= 3; y++) {
                boolean frame = dz == -1 || dz == 2 || y == -1 || y == 3;
                level.setBlock(new BlockPos(PORTAL_X, Y + y, Z + dz), frame ? Blocks.OBSIDIAN.defaultBlockState()
                        : Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, Direction.Axis.Z), 3);
            }
        layTrack(X0, PORTAL_X - 1, Y, Z);
        driver = Cabs.driver(level);
        // The cab starts 12 blocks short of the portal, facing east toward it.
        train = Cabs.build(level, new BlockPos(PORTAL_X - 12, Y + 1, Z), Direction.EAST, driver.getUUID(), "Twin Breaker");
        Cabs.takeControls(driver, train);
        // Forward input, held until the twin appears.
        driver.zza = 1;
        UUID body = train.car().subLevelId();
        // Ticks until the body has a twin, for at most 300 ticks.
        for (int i = 0; i < 300 && PortalTwins.twinOf(body) == null; i++) TestServer.tick(1);
        // Releases forward input, so the car stops driving.
        driver.zza = 0;
        ServerSubLevel master = SableTrainSpawner.carBody(train);
        ServerSubLevel twin = SubLevelData.resolve(nether, PortalTwins.twinOf(body));
        assertNotNull(twin, "the car straddling the portal has a twin in the nether");

        // The stone decking the engine, at its twin's spot in the nether.
        BlockPos deck = SubLevelBlocks.find(master, SmallEngineBlockEntity.class).getBlockPos().above();
        // Moves the deck position from the master's plot to the twin's: deck − (masterCentre −
        // twinCentre). For example, with the master centre at x 100, the twin centre at x 40 and
        // the deck at x 103, the twin's deck is at x 43.
        BlockPos twinDeck = deck.subtract(master.getPlot().getCenterBlock().subtract(twin.getPlot().getCenterBlock()));
        // The breaker is created in the nether, so it can reach the twin's block.
        breaker = Cabs.driver(nether);
        breaker.gameMode.destroyBlock(twinDeck);

        assertTrue(level.getBlockState(deck).isAir(), "the master's block is gone");
    }
}
