/*
 * Checks that a train assembled by Create's own station obeys a schedule given to a player seated
 * on it. Track is laid from X0 to X1, a depot station is set to assembling with a bogey and stone
 * on it, and two stations named Mine are placed, one at each end. The depot then assembles the
 * train. A fake player is seated as conductor, and a second player fires NeoForge's
 * entity-interact event and then the schedule item's own interaction on that conductor. The test
 * ticks until the train stands at a Mine station and its schedule runtime reports completion. The
 * finally block removes the players, the train, the stations and the track, in that order.
 */
package com.rallarel.loconautics.compat.create.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class CreateTrainScheduleTest {
    /**
     * X0..X1 bound the track row, Y is its height and Z its row. The stations sit beside the row
     * at Z + 1: the depot at 6330, between the Mine stations at 6305 and 6355.
     */
    private static final int X0 = 6300, X1 = 6360, Y = 64, Z = 150;

    /** A player hands a schedule to the conductor riding a Create-assembled train; the train runs to the station it names. */
    @Test
    void aCreateTrainsConductorTakesAScheduleAndTheTrainRunsToItsStation() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X0, X1, Y, Z);
        BlockPos depotPos = TrainFixtures.target(level, new BlockPos(6330, Y, Z + 1),
                AllBlocks.TRACK_STATION.get().defaultBlockState().setValue(StationBlock.ASSEMBLING, true));
        // A station named Mine at either end, so that one lies ahead whichever way the train faces.
        StationBlockEntity west = TrainFixtures.station(level, new BlockPos(6305, Y, Z + 1), "Mine");
        StationBlockEntity east = TrainFixtures.station(level, new BlockPos(6355, Y, Z + 1), "Mine");
        StationBlockEntity depot = (StationBlockEntity) level.getBlockEntity(depotPos);
        // Naming the depot "Depot" keeps it apart from the Mine stops that the loop below waits
        // for.
        depot.getStation().name = "Depot";
        BlockPos bogey = new BlockPos(6320, Y + 1, Z);
        TrainFixtures.bogeyWithStone(level, bogey);
        // The conductor gets a fresh random profile id on every run.
        FakePlayer conductor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "conductor"));
        // The dispatcher, a player beside the train, holds the chunks around it.
        Cabs.Driver dispatcher = Cabs.driver(level);
        dispatcher.moveTo(bogey.getX(), Y + 1, Z + 3, 0, 0);
        // train starts as null so that finally can still hand it to removeCreateTrain when
        // assembly throws before the train is found.
        Train train = null;
        try {
            // Assembly is keyed by a random UUID. The new train is then picked from all Create
            // trains as the one whose currentStation equals the depot station's id; orElseThrow
            // fails the test if there is none.
            depot.assemble(UUID.randomUUID());
            train = Create.RAILWAYS.trains.values().stream()
                    .filter(t -> depot.getStation().id.equals(t.currentStation)).findFirst().orElseThrow();
            // Two ticks pass before a carriage entity is asked for; the assertNotNull fails the
            // test if none is present yet.
            TestServer.tick(2);
            CarriageContraptionEntity carriage = train.carriages.getFirst().anyAvailableEntity();
            assertNotNull(carriage);
            TrainFixtures.ride(conductor, carriage);

            // The right click: NeoForge's event first (the mod's conductors are mobs on its own cars), then the item.
            ItemStack schedule = ScheduleFixtures.scheduleItem(ScheduleFixtures.schedule(ScheduleFixtures.entry("create:destination", "Mine")));
            dispatcher.setItemInHand(InteractionHand.MAIN_HAND, schedule);
            PlayerInteractEvent.EntityInteractSpecific click = new PlayerInteractEvent.EntityInteractSpecific(dispatcher, InteractionHand.MAIN_HAND, conductor);
            // post returns the event, and it must come back uncancelled: the item's
            // interactLivingEntity is called only after that check passes.
            assertFalse(NeoForge.EVENT_BUS.post(click).isCanceled());
            schedule.getItem().interactLivingEntity(schedule, dispatcher, conductor, InteractionHand.MAIN_HAND);
            // The stack becomes empty only if the item's interaction took it from the dispatcher's
            // hand.
            assertTrue(schedule.isEmpty(), "the schedule is handed over");

            // Runs at most 100 single ticks and stops early once the current station is named
            // Mine; either Mine stop satisfies the loop.
            for (int i = 0; i < 100 && (train.getCurrentStation() == null || !"Mine".equals(train.getCurrentStation().name)); i++)
                TestServer.tick(1);
            assertNotNull(train.getCurrentStation());
            assertEquals("Mine", train.getCurrentStation().name);
            // After three more ticks, the runtime must report the schedule completed.
            TestServer.tick(3);
            assertTrue(train.runtime.completed, "its one stop reached, the schedule is done");
        } finally {
            dispatcher.leave();
            conductor.stopRiding();
            conductor.discard();
            TrainFixtures.removeCreateTrain(train);
            // Each station block is replaced with air using flag 3, which updates neighbours and
            // sends the change to clients.
            for (BlockPos pos : new BlockPos[] {depotPos, west.getBlockPos(), east.getBlockPos()})
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            // clearTrackRow takes null as its first argument here, just as in the other tests.
            TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
        }
    }
}
