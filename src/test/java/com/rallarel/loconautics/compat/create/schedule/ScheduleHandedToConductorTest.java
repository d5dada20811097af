/*
 * Runs a package delivery from start to finish with a Create train. A depot station and a Harbour
 * station are placed by a laid track. A postbox goes beside Harbour and is given the address
 * Harbour through the same packet its screen sends. A carriage with controls is built, along with
 * a chest that holds a package named Harbour. The depot is switched and told to assemble by
 * packets from the postmaster, and the new train is found by its current station. The dispatcher
 * then right-clicks the seated conductor with a package_delivery schedule through the server's
 * interact handler. The test waits up to 200 ticks for the Harbour stop, then up to 40 more for
 * the package to reach the postbox.
 */
package com.rallarel.loconautics.compat.create.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.logistics.packagePort.PackagePortConfigurationPacket;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.StationEditPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** A player uses a schedule on the conductor riding a Create train, and the train delivers its package to a station's postbox addressed through its screen. */
class ScheduleHandedToConductorTest {
    /**
     * All positions are offsets from X0: the depot is at X0 + 35, Harbour at X0 + 55 and the
     * postbox at X0 + 56, all at Z + 1. Changing X0 therefore moves the whole layout, and the
     * track, from X0 to X1, must still run under all of them.
     */
    private static final int X0 = 7700, X1 = 7760, Y = 64, Z = 860;

    @Test
    void aScheduleUsedOnTheConductorRunsADeliveryToThePostbox() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X0, X1, Y, Z);
        BlockPos depotPos = TrainFixtures.target(level, new BlockPos(X0 + 35, Y, Z + 1), AllBlocks.TRACK_STATION.get().defaultBlockState());
        StationBlockEntity harbour = TrainFixtures.station(level, new BlockPos(X0 + 55, Y, Z + 1), "Harbour");
        FakePlayer postmaster = ItemUseFixtures.fakePlayer("postmaster");
        // The postbox is placed as the postmaster's, one block east of Harbour, with Harbour's
        // position passed along.
        BlockPos postbox = ItemUseFixtures.placePostboxFor(postmaster, harbour.getBlockPos(), new BlockPos(X0 + 56, Y, Z + 1));
        // The address typed in the postbox's screen, as the screen sends it.
        postmaster.moveTo(X0 + 56.5, Y + 1, Z + 3.5, 180f, 0f);
        // The configuration packet is delivered on the postmaster's behalf, so the server's
        // handler applies it as coming from that player. The player is placed beside the postbox
        // first.
        NetworkRegistry.deliver(true, new PackagePortConfigurationPacket(postbox, "Harbour"), postmaster);
        TestServer.tick(2);

        // A carriage with controls facing the assembly direction and a chest holding a package for Harbour.
        NetworkRegistry.deliver(true, new StationEditPacket(depotPos, true), postmaster);
        SuperGlueEntity glue = TrainFixtures.carriageWithControls(level, new BlockPos(X0 + 10, Y + 1, Z));
        BlockPos chest = new BlockPos(X0 + 14, Y + 3, Z);
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        ItemStack parcel = AllItems.PACKAGE.asStack();
        // The package's custom name is the address it carries, and it matches the "Harbour" string
        // given to the postbox.
        parcel.set(DataComponents.CUSTOM_NAME, Component.literal("Harbour"));
        ((ChestBlockEntity) level.getBlockEntity(chest)).setItem(0, parcel);
        FakePlayer conductor = ItemUseFixtures.fakePlayer("conductor");
        Cabs.Driver dispatcher = Cabs.driver(level);
        Train train = null;
        try {
            // tryAssemble is sent as coming from the postmaster. The train is then picked as the
            // one whose current station is the depot; orElseThrow fails the test when no such
            // train exists.
            NetworkRegistry.deliver(true, StationEditPacket.tryAssemble(depotPos), postmaster);
            StationBlockEntity depot = (StationBlockEntity) level.getBlockEntity(depotPos);
            train = Create.RAILWAYS.trains.values().stream()
                .filter(t -> depot.getStation().getId().equals(t.currentStation)).findFirst().orElseThrow();
            TestServer.tick(2);
            CarriageContraptionEntity carriage = train.carriages.getFirst().anyAvailableEntity();
            assertNotNull(carriage);
            TrainFixtures.ride(conductor, carriage);
            // The dispatcher stands level with the conductor's x, two blocks off the track row at
            // Z + 2.
            dispatcher.moveTo(conductor.getX(), Y + 1, Z + 2, 0f, 0f);

            // The right click on the conductor, as the client sends it: the use at the point hit, then the use on them.
            dispatcher.setItemInHand(InteractionHand.MAIN_HAND, ScheduleFixtures.scheduleItem(
                ScheduleFixtures.schedule(ScheduleFixtures.entry("create:package_delivery", "Harbour"))));
            // Going through handleInteract, rather than calling the item directly, runs the
            // server's own interaction path for both packets. The Vec3 is the hit point relative
            // to the conductor, one block above their feet.
            dispatcher.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(conductor, false, InteractionHand.MAIN_HAND, new Vec3(0, 1, 0)));
            dispatcher.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(conductor, false, InteractionHand.MAIN_HAND));
            // An empty main hand shows the schedule left the dispatcher.
            assertTrue(dispatcher.getMainHandItem().isEmpty(), "the schedule is handed over");

            // Allows up to 200 ticks for the 20-block run from the depot (X0 + 35) to Harbour (X0
            // + 55), and stops as soon as the current station is named Harbour.
            for (int i = 0; i < 200 && (train.getCurrentStation() == null || !"Harbour".equals(train.getCurrentStation().name)); i++)
                TestServer.tick(1);
            assertNotNull(train.getCurrentStation(), "the train stops at a station");
            assertEquals("Harbour", train.getCurrentStation().name);
            PostboxBlockEntity box = (PostboxBlockEntity) level.getBlockEntity(postbox);
            // Waits up to 40 further ticks, stopping once slot 0 of the postbox's inventory holds
            // anything.
            for (int i = 0; i < 40 && box.inventory.getStackInSlot(0).isEmpty(); i++)
                TestServer.tick(1);
            assertTrue(box.inventory.getStackInSlot(0).is(AllItems.PACKAGE.get()), "the package is in the postbox");
        } finally {
            dispatcher.leave();
            conductor.stopRiding();
            conductor.discard();
            TrainFixtures.removeCreateTrain(train);
            // The glue entity made along with the carriage is discarded on its own, apart from the
            // train.
            glue.remove(Entity.RemovalReason.DISCARDED);
            // The box from (X0, Y, Z) to (X1, Y + 3, Z + 1) covers the stations, the postbox, the
            // chest and the carriage blocks.
            ItemUseFixtures.clearBlocks(new BlockPos(X0, Y, Z), new BlockPos(X1, Y + 3, Z + 1));
            TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
        }
    }
}
