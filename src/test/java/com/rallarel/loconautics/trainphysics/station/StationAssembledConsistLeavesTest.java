/*
 * Builds a cab and a second car joined by a swivel bearing, assembles them at station Alpha with
 * the assemble packet, and lets a schedule drive them east toward Bravo. The test then checks,
 * from outside, what Alpha can still reach once the train has gone. Positions are offsets from X0
 * on one track row, new trains are found by comparing registry ids before and after assembly, and
 * the cab is the car whose body holds an analog controller. Progress is measured by the cab body's
 * x, with each wait capped by a tick limit. The finally block undoes the conductor, player,
 * schedule, track and blocks in turn.
 */
package com.rallarel.loconautics.trainphysics.station;

import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.rallarel.loconautics.network.packets.train.DisassembleSableTrainPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.index.SimBlocks;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/**
 * A two-car train assembled at a station and driven off by its schedule leaves the assembly station whole:
 * the station no longer holds it, so its Disassemble button and postbox do not reach it; it is taken apart at its stop.
 */
class StationAssembledConsistLeavesTest {
    /**
     * One track row runs along x at height Y and row Z from X0 to X1; every position in the test
     * is an offset inside that span.
     */
    private static final int Y = 100, Z = 2240, X0 = 41000, X1 = 41160;

    @Test
    void bothCarsLeaveTheAssemblyStationAndAreTakenApartAtTheStop() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // Alpha at X0 + 30 and Bravo at X0 + 120 sit 90 blocks apart on the Z + 1 side of the
        // track.
        BlockPos alpha = new BlockPos(X0 + 30, Y, Z + 1), bravo = new BlockPos(X0 + 120, Y, Z + 1);
        TrainFixtures.assemblingStation(level, alpha).getStation().name = "Alpha";
        TrainFixtures.station(level, bravo, "Bravo");
        // The cab, and west of it a second car carrying a chest, hinged to the cab's deck by a swivel bearing.
        Cabs.place(TestServer.get(), level, new BlockPos(X0 + 20, Y + 1, Z), Direction.EAST);
        // Second car layout: a bogey at X0 + 10, a stone deck from X0 + 11 to X0 + 15, the bearing
        // at X0 + 16 facing the cab at X0 + 20, and a chest on the deck.
        TrainFixtures.bogeyWithStone(level, new BlockPos(X0 + 10, Y + 1, Z));
        for (int x = X0 + 11; x <= X0 + 15; x++) level.setBlock(new BlockPos(x, Y + 2, Z), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(X0 + 16, Y + 2, Z), SimBlocks.SWIVEL_BEARING.getDefaultState().setValue(SwivelBearingBlock.FACING, Direction.WEST), 3);
        level.setBlock(new BlockPos(X0 + 12, Y + 3, Z), Blocks.CHEST.defaultBlockState(), 3);
        Cabs.Driver player = Cabs.driver(level);
        // The postbox stands at X0 + 31, next to Alpha, and is set up for the player and Alpha.
        BlockPos postbox = ItemUseFixtures.placePostboxFor(player, alpha, new BlockPos(X0 + 31, Y, Z + 1));
        player.moveTo(X0 + 30.5, Y + 1, Z + 3.5, -90f, 0f);
        // Ids already registered are recorded first so trains left by other tests are not mistaken
        // for the two new cars.
        Set<UUID> before = SableTrainRegistry.all().stream().map(SableTrain::id).collect(Collectors.toSet());
        NetworkRegistry.deliver(true, new AssembleSableTrainPacket(alpha), player);
        List<SableTrain> cars = SableTrainRegistry.all().stream().filter(t -> !before.contains(t.id())).toList();
        // orElseThrow fails the test outright if no new car holds an analog controller.
        SableTrain cab = cars.stream().filter(t -> SubLevelBlocks.find(SableTrainSpawner.carBody(t), AnalogControllerBlockEntity.class) != null)
                .findFirst().orElseThrow();
        Cabs.Conductor conductor = Cabs.conductor(level, cab);
        try {
            // chainCars, started from the cab's sub-level, must reach both cars, which shows they
            // form one coupled consist.
            assertEquals(2, SableTrainSpawner.chainCars(level, cab.car().subLevelId()).size(), "two cars, one consist");
            // Whichever car carries the chest, its slot 0 is checked later to prove no parcel was
            // loaded into the train.
            ChestBlockEntity chest = cars.stream().map(t -> SubLevelBlocks.find(SableTrainSpawner.carBody(t), ChestBlockEntity.class))
                    .filter(c -> c != null).findFirst().orElseThrow();
            // The player stamps the schedule at Bravo and hands it to the conductor.
            ItemStack schedule = AllItems.SCHEDULE.asStack();
            // Shift is held for the use on Bravo's station and stays held for the rest of the
            // test.
            player.setShiftKeyDown(true);
            ItemUseFixtures.useOn(player, schedule, bravo);
            Cabs.linkSteering(cab);
            Cabs.click(level, conductor.player(), schedule);
            // The cab is ticked one tick at a time, for at most 2000 ticks, until it is 20 blocks
            // past Alpha, which is X0 + 50; the assertion reports where it got to if the limit ran
            // out.
            for (int i = 0; i < 2000 && x(cab) < alpha.getX() + 20; i++) TestServer.tick(1);
            assertTrue(x(cab) >= alpha.getX() + 20, "the train leaves Alpha: at " + x(cab));

            // A parcel for elsewhere posted at Alpha's postbox, two mail passes on.
            PostboxBlockEntity box = (PostboxBlockEntity) level.getBlockEntity(postbox);
            ItemStack parcel = AllItems.PACKAGE.asStack();
            parcel.set(DataComponents.CUSTOM_NAME, Component.literal("Elsewhere"));
            box.inventory.setStackInSlot(0, parcel);
            TestServer.tick(45);
            double out = x(cab);
            // The parked-train lookup is taken before the disassemble packet so the assertion
            // records what Alpha's station saw while the train was away.
            SableTrain parkedAtAlpha = SableTrainSpawner.findParkedTrainAt(level, alpha);
            NetworkRegistry.deliver(true, new DisassembleSableTrainPacket(alpha), player);
            // assertAll runs all three checks, so one failure does not hide the others.
            assertAll("once the train has left Alpha (at " + out + ")",
                    () -> assertNull(parkedAtAlpha, "Alpha's station holds no train"),
                    () -> assertTrue(cars.stream().allMatch(t -> SableTrainRegistry.get(t.id()) != null), "Disassemble at Alpha takes nothing apart"),
                    () -> assertTrue(AllItems.PACKAGE.isIn(box.inventory.getStackInSlot(0)) && chest.getItem(0).isEmpty(), "the parcel stays at Alpha's postbox"));

            // During the wait at Bravo its Disassemble takes both cars apart.
            SableScheduleRuntime runtime = SableScheduleRuntime.get(cab.id());
            // The loop waits, for at most 3000 ticks, until Bravo's station reports a parked
            // train.
            for (int i = 0; i < 3000 && SableTrainSpawner.findParkedTrainAt(level, bravo) == null; i++) TestServer.tick(1);
            assertNotNull(SableTrainSpawner.findParkedTrainAt(level, bravo), "stops at Bravo: at " + x(cab));
            assertEquals(SableScheduleRuntime.State.POST_TRANSIT, runtime.state, "waits there");
            // The player is moved next to Bravo before the disassemble packet is sent there.
            player.moveTo(bravo.getX() + 0.5, Y + 1, Z + 3.5, -90f, 0f);
            NetworkRegistry.deliver(true, new DisassembleSableTrainPacket(bravo), player);
            assertTrue(cars.stream().allMatch(t -> SableTrainRegistry.get(t.id()) == null), "both cars taken apart at Bravo");
        } finally {
            conductor.leave();
            player.leave();
            ScheduleFixtures.forgetSchedule(cab);
            // Track under each car's row is cleared per car, because there are two trains to clean
            // up.
            for (SableTrain car : cars) TrainFixtures.clearTrackRow(car, X0, X1, Y, Z);
            // The box from (X0, Y, Z) to (X1, Y + 3, Z + 1) covers the deck, the chest at Y + 3,
            // and the stations and postbox on the Z + 1 side.
            ItemUseFixtures.clearBlocks(new BlockPos(X0, Y, Z), new BlockPos(X1, Y + 3, Z + 1));
        }
    }

    private static double x(SableTrain train) {
        // The body's world x is the one measure of progress along the east-running row.
        return SubLevelData.position(SableTrainSpawner.carBody(train)).x;
    }
}
