/*
 * Checks that a postbox placed by using the item on a station, then on a block beside it, is
 * registered in that station's connected package ports. It also checks that the train-mail lookup
 * resolves that port to the very block entity at the placed spot. The test then removes the block
 * and expects the port entry to be gone at once, with no tick in between.
 */
package com.rallarel.loconautics.content.trainmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** A postbox set up by a station is one of its package ports, where the train mail finds it. */
class PostboxPortTest {
    /**
     * Track runs along x from X0 to X1 at height Y on row Z; the station stands at X0 + 10 = 7610,
     * one block over at Z + 1.
     */
    private static final int X0 = 7600, X1 = 7620, Y = 64, Z = 820;

    @Test
    void aPostboxPlacedByAStationJoinsItsPortsAndLeavesThemWhenBroken() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X0, X1, Y, Z);
        StationBlockEntity station = TrainFixtures.station(level, new BlockPos(X0 + 10, Y, Z + 1), "Harbour");
        FakePlayer player = ItemUseFixtures.fakePlayer("postmaster");
        try {
            // The postbox item on the station, then on the stone beside it.
            BlockPos placed = ItemUseFixtures.placePostboxFor(player, station.getBlockPos(), new BlockPos(X0 + 11, Y, Z + 1));
            TestServer.tick(1);

            GlobalStation global = station.getStation();
            assertEquals(java.util.Set.of(placed), global.connectedPorts.keySet());
            assertEquals(level.getBlockEntity(placed),
                MailPorts.open(TestServer.server(), global, placed, global.connectedPorts.get(placed)).box(), "the mail reaches the box");

            // Flag 3 both updates neighbours and sends the change to clients, as an ordinary break
            // would.
            level.setBlock(placed, Blocks.AIR.defaultBlockState(), 3);
            assertTrue(global.connectedPorts.isEmpty(), "a broken postbox is no port");
        } finally {
            // Runs even when an assertion fails, clearing x X0..X1, y Y..Y+1 and z Z..Z+1, which
            // takes in the track, the station and the postbox.
            ItemUseFixtures.clearBlocks(new BlockPos(X0, Y, Z), new BlockPos(X1, Y + 1, Z + 1));
        }
    }
}
