/*
 * Checks that a Sable train built by this mod reports its arrival and departure to Create Railways
 * Navigator. The test lays track, puts an assembling station near the track's east end with a
 * bogey and stone beside it, and sends AssembleSableTrainPacket as a fake player. The new train is
 * found by comparing the registry against a copy taken before assembly. CrnTrainEvents.describe
 * must then report no data before any tick, and one prediction after two ticks at the station. It
 * must report initialized=true once the current station is cleared and two more ticks have passed.
 */
package com.rallarel.loconautics.compat.crn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** A Sable train standing at a station and leaving it fires Create Railways Navigator's arrival and departure event. */
class CrnTrainEventsTest {
    private static final int X0 = 6100, X1 = 6140, Y = 64, Z = 90;
    /**
     * The station is 15 blocks east of the bogey at 6120 and 5 blocks short of X1, beside the row
     * at Z + 1.
     */
    private static final BlockPos STATION = new BlockPos(6135, Y, Z + 1);

    @Test
    void aTrainAssembledAtAStationArrivesThereAndThenLeaves() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X0, X1, Y, Z);
        TrainFixtures.assemblingStation(level, STATION);
        TrainFixtures.bogeyWithStone(level, new BlockPos(6120, Y + 1, Z));
        FakePlayer player = ItemUseFixtures.fakePlayer("navigator");
        player.setPos(6130, Y + 1, Z + 3);
        // The copy is a snapshot of the registry, so the filter below picks only the train this
        // packet made, even when other trains are already registered.
        List<SableTrain> before = List.copyOf(SableTrainRegistry.all());
        NetworkRegistry.deliver(true, new AssembleSableTrainPacket(STATION), player);
        SableTrain train = SableTrainRegistry.all().stream().filter(t -> !before.contains(t)).findFirst().orElseThrow();
        try {
            // These compare exact strings, so describe's wording and field order must match
            // character for character.
            assertEquals("no train data", CrnTrainEvents.describe(train.id()));
            TestServer.tick(2);
            assertEquals("initialized=false preInit=false predictions=1", CrnTrainEvents.describe(train.id()),
                    "the Navigator saw the train arrive at the station");

            // The stop is cleared, as a schedule does when its wait is over.
            train.setCurrentStation(null);
            TestServer.tick(2);
            assertEquals("initialized=true preInit=false predictions=1", CrnTrainEvents.describe(train.id()),
                    "and then leave it");
        } finally {
            SableTrainSpawner.remove(train);
            level.setBlock(STATION, Blocks.AIR.defaultBlockState(), 3);
            TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
        }
    }
}
