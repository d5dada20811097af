package com.rallarel.loconautics.trainphysics.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.SableTrainStore;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DebugCommandsTest {
    private static final ServerLevel LEVEL = TestServer.level();

    /** A one-bogey car on track along x at row z, registered and saved (see SableTrainPersistenceTest). */
    static SableTrain train(String name, int z) {
        for (int x = 5000; x < 5030; x++) {
            LEVEL.setBlockAndUpdate(new BlockPos(x, 64, z), AllBlocks.TRACK.get().defaultBlockState().setValue(TrackBlock.SHAPE, TrackShape.XO));
        }
        TestServer.tick(1);
        BlockPos bogey = new BlockPos(5010, 65, z);
        LEVEL.setBlockAndUpdate(bogey, AllBlocks.SMALL_BOGEY.get().defaultBlockState());
        LEVEL.setBlockAndUpdate(bogey.above(), Blocks.STONE.defaultBlockState());
        SableTrainSpawner.TrackHit hit = SableTrainSpawner.findRailBelow(LEVEL, bogey, new Vec3(1, 0, 0));
        RailCarriage rail = RailCarriage.at(hit.location(), hit.upNormal(), 1.0, 0.0);
        ServerSubLevel sub = SubLevelAssemblyUtil.assemble(LEVEL, bogey, Set.of(bogey, bogey.above()),
                new BoundingBox3i(bogey.getX(), bogey.getY(), bogey.getZ(), bogey.getX(), bogey.getY() + 1, bogey.getZ()));
        SableTrain.Car car = new SableTrain.Car(sub.getUniqueId(), rail, List.of(new SableTrain.Bogey(BlockPos.ZERO, rail)), null, null);
        SableTrain train = new SableTrain(UUID.randomUUID(), LEVEL, car, false);
        train.setName(name);
        SableTrainRegistry.register(train);
        SableTrainPersistence.persist(train);
        return train;
    }

    static void remove(SableTrain train, int z) {
        SableTrainRegistry.remove(train.id());
        SableTrainPersistence.unpersist(TestServer.server(), train.id());
        ServerSubLevel sub = SubLevelContainer.getContainer(LEVEL).getSubLevel(train.car().subLevelId());
        if (sub != null) SubLevelContainer.getContainer(LEVEL).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        for (int x = 5000; x < 5030; x++) LEVEL.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.AIR.defaultBlockState());
    }

    @Test
    void theTrainBranchesAnswerAboutATrain() {
        SableTrain train = train("Debug Express", 300);
        SableTrainSpawner.lastTrainId = train.id(); // as an assembly leaves it, for the console
        String sub = LogFormat.shortId(train.car().subLevelId());
        String self = LogFormat.shortId(train.id());
        try {
            String described = sub + " is Sable train 'Debug Express' (train " + self + "), 1 bogey(s), embodied, on rail, speed ";
            assertTrue(TestServer.run("/dbgloco istrain " + train.car().subLevelId()).get(0).startsWith(described));
            assertTrue(TestServer.run("/dbgloco istrain " + train.id()).get(0).startsWith(described));
            UUID stranger = UUID.randomUUID();
            assertEquals(List.of(LogFormat.shortId(stranger) + " is not a Sable train"), TestServer.run("/dbgloco istrain " + stranger));
            assertEquals(List.of("not a sub-level uuid"), TestServer.run("/dbgloco istrain nope"));
            assertEquals(List.of(SableTrainRegistry.all().size() + " Sable train car(s) registered"), TestServer.run("/dbgloco istrain"));

            List<String> graphs = TestServer.run("/dbgloco graph");
            String graph = LogFormat.shortId(train.car().carriage().graph().id);
            assertTrue(graphs.get(0).endsWith(" track graph(s)"), graphs.toString());
            assertTrue(graphs.stream().anyMatch(l -> l.startsWith("  " + graph + ": ") && l.endsWith(" 1 Sable car(s)")), graphs.toString());
            List<String> rails = TestServer.run("/dbgloco graph train");
            assertEquals("train 'Debug Express' " + self, rails.get(0));
            assertTrue(rails.get(1).startsWith("span: graph " + graph + ", lead ("), rails.toString());
            assertTrue(rails.get(2).startsWith("b0: graph " + graph), rails.toString());

            assertTrue(TestServer.run("/dbgloco cartstate").get(0).startsWith("cart " + self + " 'Debug Express': "));
            assertEquals(List.of("cart state watch on"), TestServer.run("/dbgloco cartstate watch true"));
            assertEquals(List.of("cart state watch off"), TestServer.run("/dbgloco cartstate watch false"));

            assertFalse(TestServer.run("/dbgloco ghostgap").stream().anyMatch(l -> l.contains(self)));
            train.setResidency(SableTrain.Residency.GHOST);
            assertTrue(TestServer.run("/dbgloco ghostgap").contains("ghost " + self + " 'Debug Express': no mate with a rail cursor"));
        } finally {
            remove(train, 300);
        }
    }

    @Test
    void purgeTrainRemovesALiveTrainAndOtherwiseItsSavedRecord() {
        SableTrain train = train("Purged Local", 310);
        try {
            assertEquals(List.of("purged live train " + train.id()), TestServer.run("/dbgloco purgetrain " + train.id()));
            assertNull(SableTrainRegistry.get(train.id()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(train.id()));
            assertNull(SubLevelContainer.getContainer(LEVEL).getSubLevel(train.car().subLevelId()));

            // A saved train that never came back is dropped from the save.
            SableTrain saved = train("Saved Only", 320);
            SableTrainRegistry.remove(saved.id());
            assertEquals(List.of("dropped saved record " + saved.id() + ", no live train held it"),
                    TestServer.run("/dbgloco purgetrain " + saved.id()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(saved.id()));
            remove(saved, 320);
            assertEquals(List.of("not a train uuid"), TestServer.run("/dbgloco purgetrain nope"));
        } finally {
            remove(train, 310);
        }
    }
}
