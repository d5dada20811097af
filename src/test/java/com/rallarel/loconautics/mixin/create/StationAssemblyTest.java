/*
 * Checks that a Create train can be assembled at a station from packets that the station screen
 * would send. A track row is laid with a station near its east end. A fake player sends an edit
 * packet, a carriage with two bogeys and controls is built, and a tryAssemble packet follows. The
 * resulting train must have no assembly error, one carriage on both bogeys spaced 4 apart, and a
 * forward conductor. Given a delivery schedule, it must not report a missing driver. The train,
 * the glue entity and the blocks are removed in the finally block.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.StationEditPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** A Create train put together at a station from the station screen, as Create's assembly does. */
class StationAssemblyTest {
    /**
     * The track runs from X0 to X1 along row Y, Z.
     */
    private static final int X0 = 7500, X1 = 7540, Y = 64, Z = 800;

    @Test
    void aTwoBogeyCarriageWithControlsFormsAtAStationAndItsDeliveryFindsTheConductor() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X0, X1, Y, Z);
        // The station stands beside the track at Z + 1, five blocks from the east end.
        BlockPos stationPos = TrainFixtures.target(level, new BlockPos(X1 - 5, Y, Z + 1), AllBlocks.TRACK_STATION.get().defaultBlockState());
        TestServer.tick(2);
        FakePlayer player = ItemUseFixtures.fakePlayer("assembler");
        // This first edit packet is delivered as if sent by the player, before the carriage is
        // built and tryAssemble is sent.
        NetworkRegistry.deliver(true, new StationEditPacket(stationPos, true), player);
        // Two bogeys four blocks apart under one deck, the controls on it facing the assembly direction (west).
        SuperGlueEntity glue = TrainFixtures.carriageWithControls(level, new BlockPos(X0 + 10, Y + 1, Z));
        // train stays null until assembly is found to have succeeded, and it is passed to
        // removeCreateTrain in the finally block.
        Train train = null;
        try {
            NetworkRegistry.deliver(true, StationEditPacket.tryAssemble(stationPos), player);
            StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(stationPos);
            // A null last exception means the station reported no assembly error.
            assertEquals(null, station.getLastAssemblyException());
            // The assembled train is the one whose current station is this station.
            train = Create.RAILWAYS.trains.values().stream()
                .filter(t -> station.getStation().getId().equals(t.currentStation)).findFirst().orElse(null);
            assertNotNull(train, "assembled");
            assertEquals(1, train.carriages.size(), "one carriage on both bogeys");
            Carriage carriage = train.carriages.get(0);
            assertTrue(carriage.isOnTwoBogeys());
            // This matches the four-block spacing of the two bogeys built by carriageWithControls.
            assertEquals(4, carriage.bogeySpacing);

            TestServer.tick(2); // its carriage entity joins the level
            assertTrue(train.hasForwardConductor(), "the controls drive it toward the station");
            train.runtime.schedule = ScheduleFixtures.delivery("Harbour");
            // Two ticks let the delivery step run, so a missing driver status could be queued by
            // now.
            TestServer.tick(2);
            Train assembled = train;
            // The missing_driver key is the same one ScheduleMailMixinsTest expects from a train
            // with no conductor. Here it must be absent.
            assertFalse(train.status.queued.stream().anyMatch(m -> m.messages()[0].getContents() instanceof TranslatableContents t
                && t.getKey().equals("create.train.status.missing_driver")), "the delivery finds its conductor: " + assembled.status.queued);
        } finally {
            TrainFixtures.removeCreateTrain(train);
            glue.remove(Entity.RemovalReason.DISCARDED);
            // The corners span the track row, the station and the carriage up to Y + 3.
            ItemUseFixtures.clearBlocks(new BlockPos(X0, Y, Z), new BlockPos(X1, Y + 3, Z + 1));
        }
    }
}
