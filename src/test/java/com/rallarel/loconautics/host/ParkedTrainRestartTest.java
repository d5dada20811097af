/*
 * Runs two dedicated servers, one after the other, over the same temporary world directory. The
 * first server assembles a one-bogey train carrying a chest at an assembling station, fills the
 * chest with nine coal, ticks, and stops. The second server reads the train back by its id and has
 * a turntable build a new body before any player is near. Only then does a player arrive, so the
 * train's own body is restored from storage after that new body exists. The test then checks that
 * the train is the same parked instance at the station and still holds all nine coal.
 */
package com.rallarel.loconautics.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

/**
 * A train assembled at a station, with a chest of coal aboard, is still parked there with its coal after a
 * restart, though a new body (a turntable's plate) was put together before its own came out of storage.
 */
class ParkedTrainRestartTest {
    /**
     * The track runs east from X0 for 30 blocks at height Y along z = Z.
     */
    private static final int X0 = 400, Y = 70, Z = 300;
    /**
     * The station is beside the track at z + 1, ten blocks east of the bogey.
     */
    private static final BlockPos STATION = new BlockPos(X0 + 25, Y, Z + 1);
    /**
     * The bogey rests on the track, one block above it.
     */
    private static final BlockPos BOGEY = new BlockPos(X0 + 15, Y + 1, Z);

    @Test
    void theChestAboardAndTheParkedTrainComeBackAfterAStopAndAStart() throws IOException {
        TestServer.get(); // the mods load once per process
        // Both servers open this directory, so the second one reads whatever the first left in it.
        Path world = Files.createTempDirectory("loconautics-parked");
        UUID trainId;
        DedicatedServer first = DedicatedServer.start(ModLoader.get(), world);
        try {
            ServerLevel level = first.server().overworld();
            TrainFixtures.layTrack(level, X0, X0 + 30, Y, Z);
            // The station is placed in assembling mode, so it can take the assemble request sent
            // below.
            TrainFixtures.target(level, STATION, AllBlocks.TRACK_STATION.get().defaultBlockState().setValue(StationBlock.ASSEMBLING, true));
            level.setBlock(BOGEY, AllBlocks.SMALL_BOGEY.get().defaultBlockState(), 3);
            // The chest sits on the bogey, so it becomes part of the assembled body.
            level.setBlock(BOGEY.above(), Blocks.CHEST.defaultBlockState(), 3);
            // Two ticks before assembly, so the track and the station are in place when the packet
            // arrives.
            first.tick(() -> true);
            first.tick(() -> true);
            // The fake player is the sender of the assemble packet, standing a few blocks off the
            // station.
            FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "assembler"));
            player.setPos(STATION.getX(), Y + 1, Z + 3);
            // Delivers the packet on the server as if a client had sent it.
            NetworkRegistry.deliver(true, new AssembleSableTrainPacket(STATION), player);
            StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(STATION);
            // The lookup is by the station's record, not by position, so a non-null result means
            // the train counts as parked there.
            SableTrain parked = SableTrainSpawner.findParkedTrain(level, station.getStation());
            assertNotNull(parked, "parked at the station");
            trainId = parked.id();
            // The live body, whose plot centre holds the bogey and whose block above holds the
            // chest.
            ServerSubLevel body = SubLevelData.resolve(level, parked.car().subLevelId());
            ((ChestBlockEntity) level.getBlockEntity(body.getPlot().getCenterBlock().above())).setItem(0, new ItemStack(Items.COAL, 9));
            assertEquals(9, coalAboard(level, parked));
            // The server runs twenty more ticks with the coal aboard before it stops.
            for (int i = 0; i < 20; i++) first.tick(() -> true);
        } finally {
            // Stopping in finally releases the world directory for the second server, even after a
            // failed assertion.
            first.stop();
        }

        DedicatedServer second = DedicatedServer.start(ModLoader.get(), world);
        try {
            ServerLevel level = second.server().overworld();
            // The same id, looked up in the second server's registry.
            SableTrain back = SableTrainRegistry.get(trainId);
            assertNotNull(back, "the train was read back");
            // Before anyone comes to the train, a turntable's plate is put together: a new body.
            BlockPos bearing = new BlockPos(X0, Y, Z - 20);
            KineticBlockEntity cog = TrainFixtures.turntable(level, bearing).getExtraKinetics();
            cog.setSpeed(16);
            // Passing 0 as the previous speed makes the cog treat the change as starting from
            // rest.
            cog.onSpeedChanged(0);
            // One tick lets the plate be built while the train's body is still in storage.
            second.tick(() -> true);
            // A player comes to the station: the body comes out of storage.
            ServerPlayer player = new ServerPlayer(second.server(), level, new GameProfile(UUID.randomUUID(), "porter"));
            // The player is placed a few blocks off the station, close enough to bring the parked
            // body back.
            player.moveTo(STATION.getX(), Y + 1, Z + 3, 0f, 0f);
            second.server().getPlayerList().placeNewPlayer(player);
            // Ticks until the train is no longer a ghost and its body resolves, for at most 100
            // ticks.
            for (int i = 0; i < 100 && (back.isGhost() || SubLevelData.resolve(level, back.car().subLevelId()) == null); i++)
                second.tick(() -> true);
            assertFalse(back.isGhost(), "the body is live again");
            StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(STATION);
            // assertSame requires the very instance read back from the registry, not merely an
            // equal one.
            assertSame(back, SableTrainSpawner.findParkedTrain(level, station.getStation()), "still parked at the station");
            assertEquals(9, coalAboard(level, back), "the body came back into its own plot, chest and all");
        } finally {
            // After the second server stops, the lifecycle hooks are pointed back at the shared
            // test server so the tests that follow find it current.
            second.stop();
            ServerLifecycleHooks.handleServerAboutToStart(TestServer.server());
        }
    }

    /** The coal in the chest aboard the train's body. */
    private static int coalAboard(ServerLevel level, SableTrain train) {
        // Resolves the body through the car's sub-level id.
        ServerSubLevel body = SubLevelData.resolve(level, train.car().subLevelId());
        // Fails here, rather than counting zero, when the body is still in storage.
        assertNotNull(body, "the body is live");
        int coal = 0;
        // Scans a cube from -4 to +4 around the plot centre, 9 × 9 × 9 = 729 positions. It adds up
        // every coal stack in every chest found, so a single stack of 9 gives 9 and no chest gives
        // 0.
        for (BlockPos pos : BlockPos.betweenClosed(body.getPlot().getCenterBlock().offset(-4, -4, -4), body.getPlot().getCenterBlock().offset(4, 4, 4)))
            if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest)
                for (int i = 0; i < chest.getContainerSize(); i++)
                    if (chest.getItem(i).is(Items.COAL)) coal += chest.getItem(i).getCount();
        return coal;
    }
}
