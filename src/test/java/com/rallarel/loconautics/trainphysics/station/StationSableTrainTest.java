/*
 * Covers Sable trains at a Create station. The assemble packet must build one registered train per
 * bogey and grant an advancement. Disassembling must leave the train's icon on the station and in
 * its saved tag. Create's own assemble must refuse while Create trains are off in the config.
 * Every test lays the same 40-block row with an assembling station at STATION. The AfterEach step
 * removes every train with a car in this level, then clears the station and the row, so tests do
 * not see each other's trains or blocks.
 */
package com.rallarel.loconautics.trainphysics.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.rallarel.loconautics.network.packets.train.DisassembleSableTrainPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Sable trains at a Create station: assembled through the assembly screen's payload, refused to Create's own assembly. */
class StationSableTrainTest {
    /**
     * The row runs from x 6000 to 6040, and the station sits near its east end at x 6035, on the Z
     * + 1 side.
     */
    private static final int X0 = 6000, X1 = 6040, Y = 64, Z = 60;
    private static final BlockPos STATION = new BlockPos(6035, Y, Z + 1);
    private final ServerLevel level = TestServer.level();

    /** A station beside the row's track, in assembly mode, with its edge point on the graph. */
    private StationBlockEntity assemblingStation() {
        TrainFixtures.layTrack(X0, X1, Y, Z);
        return TrainFixtures.assemblingStation(level, STATION);
    }

    /**
     * The bogey goes one block above the track row, with its stone body from bogeyWithStone.
     */
    private void bogeyWithBody(int x) {
        TrainFixtures.bogeyWithStone(level, new BlockPos(x, Y + 1, Z));
    }

    @AfterEach
    void clear() {
        // The registry is copied before looping because SableTrainSpawner.remove changes it during
        // the loop.
        for (SableTrain train : List.copyOf(SableTrainRegistry.all()))
            if (train.car() != null && train.level() == level)
                com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner.remove(train);
        level.setBlock(STATION, Blocks.AIR.defaultBlockState(), 3);
        // null is passed because this step has no single train to hand over; it clears the row
        // itself.
        TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
    }

    @Test
    void theAssembleButtonsPayloadBuildsTheConsistAsRegisteredSableTrains() {
        StationBlockEntity station = assemblingStation();
        // Two bogeys 10 blocks apart must become two separate trains, one per bogey's carriage.
        bogeyWithBody(6020);
        bogeyWithBody(6010);
        // Ids already registered are recorded first so only trains built by this packet are
        // counted.
        Set<UUID> before = new HashSet<>();
        SableTrainRegistry.all().forEach(t -> before.add(t.id()));
        FakePlayer player = ItemUseFixtures.fakePlayer("assembler");
        player.setPos(6030, Y + 1, Z + 3);

        NetworkRegistry.deliver(true, new AssembleSableTrainPacket(STATION), player);

        List<SableTrain> built = SableTrainRegistry.all().stream().filter(t -> !before.contains(t.id())).toList();
        assertEquals(2, built.size(), "one independent Sable train per bogey's carriage");
        assertTrue(built.stream().allMatch(t -> t.car() != null), "each sits in its own sub-level");
        assertFalse(station.isAssembling(), "a successful assembly leaves assembly mode");
        // The bogey block at 6020 turning to air shows it was moved into the train.
        assertTrue(level.getBlockState(new BlockPos(6020, Y + 1, Z)).isAir(), "the bogey went into its train");
        assertTrue(player.getAdvancements().getOrStartProgress(
                TestServer.server().getAdvancements().get(LoconauticsConstants.id("sable_train"))).isDone(),
                "the assembler is granted its advancement");
    }

    @Test
    void disassemblingTheParkedTrainKeepsItsIconOnTheStationForTheNextAssembly() {
        StationBlockEntity station = assemblingStation();
        bogeyWithBody(6020);
        FakePlayer player = ItemUseFixtures.fakePlayer("driver");
        player.setPos(6030, Y + 1, Z + 3);
        NetworkRegistry.deliver(true, new AssembleSableTrainPacket(STATION), player);
        SableTrain train = SableTrainRegistry.all().stream()
            .filter(t -> t.level() == level && t.car() != null).findFirst().orElseThrow();
        // The icon is set before disassembly so the station can be shown to keep it afterwards.
        train.setIconType("create:modern");

        NetworkRegistry.deliver(true, new DisassembleSableTrainPacket(STATION), player);

        assertEquals(null, SableTrainRegistry.get(train.id()), "the train is taken apart");
        // The station block entity is read through StationLastStyle for the icon it remembers.
        assertEquals("create:modern", ((StationLastStyle) station).loconautics$getLastIcon());
        // The saved tag must carry the icon under LoconauticsPrevTrainIcon, so the icon also
        // survives a reload.
        CompoundTag saved = station.saveWithoutMetadata(level.registryAccess());
        assertEquals("create:modern", saved.getString("LoconauticsPrevTrainIcon"), "the icon is saved with the station");
    }

    @Test
    void createsOwnAssemblyIsRefusedWhileCreateTrainsAreOff() {
        StationBlockEntity station = assemblingStation();
        bogeyWithBody(6020);
        // The old setting is restored in finally, even if assemble throws, so the flag does not
        // stay off for later tests.
        boolean was = LoconauticsConfig.ENABLE_CREATE_TRAINS.get();
        LoconauticsConfig.ENABLE_CREATE_TRAINS.set(false);
        try {
            // Create's own assemble is called directly with a random id, bypassing the Sable
            // packet.
            station.assemble(UUID.randomUUID());
        } finally {
            LoconauticsConfig.ENABLE_CREATE_TRAINS.set(was);
        }
        assertNotNull(station.getLastAssemblyException(), "the station shows why");
        assertEquals("Create trains are turned off in the config", station.getLastAssemblyException().component.getString());
        // A refused assembly leaves the station in assembly mode, and the bogey block stays in the
        // world.
        assertTrue(station.isAssembling(), "nothing was assembled");
        assertFalse(level.getBlockState(new BlockPos(6020, Y + 1, Z)).isAir());
    }
}
