package com.rallarel.loconautics.trainphysics.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.Test;

class SableTrainPersistenceTest {
    private static final ServerLevel LEVEL = TestServer.level();

    /**
     * A one-bogey car on a straight track along x at row z, registered and saved as an assembly
     * leaves it. The car is put together by hand: Create's TravellingPoint stand-in gives rail
     * points at the rail's own height, so the assembler sees every bogey floating and builds none.
     */
    static SableTrain train(String name, int z) {
        for (int x = 5000; x < 5030; x++) {
            LEVEL.setBlockAndUpdate(new BlockPos(x, 64, z), AllBlocks.TRACK.get().defaultBlockState().setValue(TrackBlock.SHAPE, TrackShape.XO));
        }
        TestServer.tick(1); // placed track joins the graph on its next tick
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
    void aTrainIsFoundByIdAndBodyAndComesBackFromTheSavedWorld() {
        SableTrain train = train("Saved Express", 100);
        UUID body = train.car().subLevelId();
        try {
            assertSame(train, SableTrainRegistry.get(train.id()));
            assertSame(train, SableTrainRegistry.bySubLevel(body));
            train.setDerailedQuiet(true);

            // Saved to disk, then read by a fresh server on the same world folder with no live trains.
            MinecraftServer server = TestServer.server();
            server.overworld().getDataStorage().save();
            SableTrainRegistry.remove(train.id());
            MinecraftServer reloaded = new MinecraftServer(server.getWorldPath(new LevelResource(".")), server.getResourceManager());
            SableTrainPersistence.onServerStarted(new ServerStartedEvent(reloaded));

            SableTrain back = SableTrainRegistry.get(train.id());
            assertNotNull(back);
            assertSame(back, SableTrainRegistry.bySubLevel(body));
            assertSame(reloaded.overworld(), back.level());
            assertEquals("Saved Express", back.name());
            assertTrue(back.isDerailed());
            RailCarriage rail = back.car().carriage();
            assertSame(train.car().carriage().graph(), rail.graph());
            assertEquals(train.car().carriage().seedPoint().node1, rail.seedPoint().node1);
            assertEquals(train.car().carriage().seedPoint().position, rail.seedPoint().position, 1e-9);
            assertEquals(1, back.car().bogeys().size());
        } finally {
            remove(train, 100);
        }
    }

    @Test
    void theIndexFollowsACarChangeAndARecordThatCannotComeBackIsKept() {
        SableTrain train = train("Swap Local", 110);
        try {
            UUID old = train.car().subLevelId();
            UUID next = UUID.randomUUID();
            train.replaceCar(new SableTrain.Car(next, train.car().carriage(), train.car().bogeys(), null, null));
            assertSame(train, SableTrainRegistry.bySubLevel(next));
            assertNull(SableTrainRegistry.bySubLevel(old));
            train.replaceCar(new SableTrain.Car(old, train.car().carriage(), train.car().bogeys(), null, null));
            SableTrainRegistry.remove(train.id());
            assertNull(SableTrainRegistry.get(train.id()));
            assertNull(SableTrainRegistry.bySubLevel(old));

            // A saved train of a dimension this server has not stays listed and is not built.
            UUID orphan = UUID.randomUUID();
            CompoundTag record = SableTrainStore.get(TestServer.server()).records().get(train.id()).copy();
            record.putString("Dimension", "loconautics:gone");
            SableTrainPersistence.unpersist(TestServer.server(), train.id());
            SableTrainStore.get(TestServer.server()).put(orphan, record);
            SableTrainPersistence.onServerStarted(new ServerStartedEvent(TestServer.server()));
            assertNull(SableTrainRegistry.get(orphan));
            assertTrue(SableTrainStore.get(TestServer.server()).records().containsKey(orphan));
            SableTrainPersistence.unpersist(TestServer.server(), orphan);
        } finally {
            remove(train, 110);
        }
    }
}
