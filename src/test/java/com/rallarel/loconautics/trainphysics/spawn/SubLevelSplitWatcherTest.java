package com.rallarel.loconautics.trainphysics.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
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

class SubLevelSplitWatcherTest {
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
    void aRemovedBodyTakesItsTrainAlongAndAnUnloadedOneKeepsIt() {
        SubLevelSplitWatcher.ensureObserver(LEVEL); // as every assembly does
        SableTrain kept = train("Stored Away", 500);
        SableTrain gone = train("Scrapped", 510);
        try {
            ServerSubLevel stored = SubLevelContainer.getContainer(LEVEL).getSubLevel(kept.car().subLevelId());
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(stored, SubLevelRemovalReason.UNLOADED);
            assertSame(kept, SableTrainRegistry.get(kept.id()));
            assertNotNull(SableTrainStore.get(TestServer.server()).records().get(kept.id()));

            ServerSubLevel scrapped = SubLevelContainer.getContainer(LEVEL).getSubLevel(gone.car().subLevelId());
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(scrapped, SubLevelRemovalReason.REMOVED);
            assertNull(SableTrainRegistry.get(gone.id()));
            assertNull(SableTrainRegistry.bySubLevel(gone.car().subLevelId()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(gone.id()));
            assertEquals(List.of("no train matches Scrapped"), TestServer.run("/loconautics find Scrapped"));
        } finally {
            remove(kept, 500);
            remove(gone, 510);
        }
    }
}
