/*
 * Runs two dedicated servers one after the other over the same temporary world directory. The
 * first lays a 400-block row with two stations and sends a scheduled cab east. It then takes out
 * the cab's engine until the schedule runtime holds the train for "no_rotation", and ticks past
 * the chunk unload delay until the train is a ghost. Before stopping, it records the engine's
 * position and state, the held rail x and a copy of the conductor's persistent data. The second
 * server reads the train back, checks it stays a ghost in place, and brings its body back with a
 * nearby player. With the engine and conductor data restored, the cab must move only east, at
 * least 10 blocks.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

/**
 * A scheduled train held for want of rotation, a ghost when the server stops, still stays put after
 * a start over the same world, and once its body is back and its engine turns it goes on toward its stop.
 */
class GhostHoldRestartTest {
    /**
     * Far Field sits at X0+10 and Terminus at X0+350, both inside this 400-block row.
     */
    private static final int X0 = 1000, X1 = 1400, Y = 100, Z = 900;

    @Test
    void aHeldGhostStaysPutOverARestartAndGoesOnToItsStopOnceRotationReturns() throws IOException {
        TestServer.get(); // the mods load once per process
        Path world = Files.createTempDirectory("loconautics-held-ghost");
        // Declared outside both try blocks because the first server records them and the second
        // server's checks depend on them.
        UUID trainId;
        BlockPos enginePos;
        BlockState engine;
        double heldX;
        CompoundTag conducting;
        DedicatedServer first = DedicatedServer.start(ModLoader.get(), world);
        try {
            ServerLevel level = first.server().overworld();
            TrainFixtures.layTrack(level, X0, X1, Y, Z);
            // One tick after laying the row, before any station goes beside it.
            tick(first, 1);
            station(first, new BlockPos(X0 + 10, Y, Z + 1), "Far Field");
            station(first, new BlockPos(X0 + 350, Y, Z + 1), "Terminus");
            // Built at X0+40, between the two stations and facing east, so the first schedule
            // entry, Terminus, lies ahead.
            SableTrain train = Cabs.build(first, level, new BlockPos(X0 + 40, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Held Express");
            trainId = train.id();
            Cabs.Conductor conductor = Cabs.conductor(level, train);
            Cabs.linkSteering(train);
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("create:destination", "Terminus"),
                    entry("create:destination", "Far Field"))));
            // The train sets out east for Terminus; then its engine goes.
            for (int i = 0; i < 300 && train.speed() < 0.1; i++) tick(first, 1);
            assertTrue(train.speed() >= 0.1, "on its way east to Terminus: " + train.speed());
            enginePos = SubLevelBlocks.find(SableTrainSpawner.carBody(train), SmallEngineBlockEntity.class).getBlockPos();
            engine = level.getBlockState(enginePos);
            // Flag 3 notifies neighbours and clients; the removed state is kept in engine so the
            // same block can be put back later.
            level.setBlock(enginePos, Blocks.AIR.defaultBlockState(), 3);
            // Gives the schedule 100 ticks to notice the lost rotation and record its hold reason.
            tick(first, 100);
            assertEquals("no_rotation", SableScheduleRuntime.get(trainId).heldReason(), "held for want of rotation");
            // Nothing holds its chunks: it goes ghost where it stopped, and the server stops.
            tick(first, ServerChunkCache.UNLOAD_DELAY + 300);
            assertTrue(train.isGhost(), "its body went with its chunks");
            // The rail cursor's x is the reference the second server compares against, since the
            // body is gone.
            heldX = TrainResidency.railCursor(train.car()).x;
            // Copied because the player belongs to the first server; the copy is merged into the
            // new conductor later.
            conducting = conductor.player().getPersistentData().copy();
        } finally {
            // Stopping in finally frees the world directory so the second server can open it even
            // after a failure.
            first.stop();
        }

        DedicatedServer second = DedicatedServer.start(ModLoader.get(), world);
        try {
            ServerLevel level = second.server().overworld();
            SableTrain back = SableTrainRegistry.get(trainId);
            assertNotNull(back, "the train was read back");
            tick(second, 600);
            assertTrue(back.isGhost(), "nobody near: still a ghost");
            // Within half a block after 600 ticks: a held ghost must not advance.
            assertEquals(heldX, TrainResidency.railCursor(back.car()).x, 0.5, "still held, it stays where it stopped");

            // Its owner walks back beside it and puts a fuelled engine back; its conductor is in
            // its seat again (entities are not saved here, so it is seated anew).
            ServerPlayer owner = new ServerPlayer(second.server(), level, new GameProfile(UUID.randomUUID(), "owner"));
            // Placed at the held x, two blocks above the rail and 2.5 blocks south of the row,
            // beside the train.
            owner.moveTo(heldX, Y + 2, Z + 2.5, 0f, 0f);
            second.server().getPlayerList().placeNewPlayer(owner);
            // At most 100 ticks for the ghost to take its body back.
            for (int i = 0; i < 100 && back.isGhost(); i++) tick(second, 1);
            assertFalse(back.isGhost(), "it took its body back beside its owner");
            // The engine goes back only after the body has returned.
            level.setBlock(enginePos, engine, 3);
            ((SmallEngineBlockEntity) level.getBlockEntity(enginePos)).getTank()
                    .fill(new FluidStack(CeriseneBlocks.CERISENE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
            // Merging the saved data into the freshly seated conductor carries its state across
            // the restart.
            Cabs.conductor(level, back).player().getPersistentData().merge(conducting);
            double last = TrainResidency.railCursor(back.car()).x;
            // Ends once the train is 10 blocks past where it was held, or after 600 ticks.
            for (int i = 0; i < 600 && last < heldX + 10; i++) {
                tick(second, 1);
                double x = TrainResidency.railCursor(back.car()).x;
                // A 0.05 block slack tolerates tiny backward jitter while still catching any real
                // westward run.
                assertTrue(x >= last - 0.05, "never west: " + last + " to " + x);
                last = x;
            }
            assertTrue(last >= heldX + 10, "rotation back, it goes on east toward Terminus: " + heldX + " to " + last);
        } finally {
            second.stop();
            // The second dedicated server was the last to start, so the lifecycle hooks are
            // pointed back at the shared test server for later tests.
            ServerLifecycleHooks.handleServerAboutToStart(TestServer.server());
        }
    }

    private static void tick(DedicatedServer server, int ticks) {
        // Each call to server.tick gets a supplier that always answers true.
        for (int i = 0; i < ticks; i++) server.tick(() -> true);
    }

    /** A station beside the row at pos, named once it has joined the graph. */
    private static void station(DedicatedServer server, BlockPos pos, String name) {
        // Only the overworld is used; stations go one block south of the row.
        ServerLevel level = server.server().overworld();
        TrainFixtures.target(level, pos, AllBlocks.TRACK_STATION.get().defaultBlockState());
        // Two ticks pass before the block entity is read, and the name is set on the station
        // object it holds only after them.
        tick(server, 2);
        ((StationBlockEntity) level.getBlockEntity(pos)).getStation().name = name;
    }
}
