package com.rallarel.loconautics.trainphysics.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.StationEditPacket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** A player sets up a station on track with the station item, puts it into assembly mode from its screen and assembles a Sable train. */
class StationSetupTest {
    private static final int X0 = 12000, X1 = 12060, Y = 100, Z = 2300;
    private static final BlockPos STATION = new BlockPos(X0 + 40, Y, Z + 1);

    @Test
    void aStationPlacedOnSelectedTrackAssemblesATrainFromItsScreen() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X0, X1, Y, Z);
        FakePlayer player = ItemUseFixtures.fakePlayer("stationmaster");
        Set<UUID> before = new HashSet<>();
        SableTrainRegistry.all().forEach(train -> before.add(train.id()));
        player.moveTo(X0 + 38.5, Y + 1, Z + 3.5, -90f, 0f);
        try {
            ItemStack item = AllBlocks.TRACK_STATION.asStack();
            ItemUseFixtures.useOn(player, item, new BlockPos(X0 + 40, Y, Z));
            level.setBlock(STATION.below(), Blocks.STONE.defaultBlockState(), 3);
            ItemUseFixtures.useOn(player, item, STATION.below());
            TestServer.tick(2);
            StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(STATION);
            GlobalStation global = station.getStation();
            assertNotNull(global, "the placed station binds to the selected track");
            assertTrue(global.edgeLocation.getFirst().getLocation().z == Z + .5, "on the row's track");
            assertTrue(Create.RAILWAYS.trackNetworks.values().stream().anyMatch(g -> g.getPoints(EdgePointType.STATION).contains(global)), "in the graph");

            NetworkRegistry.deliver(true, new StationEditPacket(STATION, true), player);
            assertTrue(station.isAssembling(), "the screen's new-train button puts it into assembly mode");

            level.setBlock(new BlockPos(X0 + 25, Y + 1, Z), AllBlocks.SMALL_BOGEY.get().defaultBlockState(), 3);
            level.setBlock(new BlockPos(X0 + 25, Y + 2, Z), Blocks.STONE.defaultBlockState(), 3);
            NetworkRegistry.deliver(true, new AssembleSableTrainPacket(STATION), player);
            assertEquals(1, built(before).size(), "the assembly screen's Sable button assembles the train");
            assertFalse(station.isAssembling());
        } finally {
            built(before).forEach(SableTrainSpawner::remove);
            level.setBlock(STATION, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(STATION.below(), Blocks.AIR.defaultBlockState(), 3);
            TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
        }
    }

    private static List<SableTrain> built(Set<UUID> before) {
        return SableTrainRegistry.all().stream().filter(train -> !before.contains(train.id())).toList();
    }
}
