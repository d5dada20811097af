package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ProbeTest {
    static final ServerLevel LEVEL = TestServer.level();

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

    @Test
    void probe() {
        SableTrain train = train("Probe Express", 20);
        System.out.println("plot center " + SubLevelAssemblyUtil.class);
        System.out.println("store " + SableTrainStore.get(TestServer.server()).records().get(train.id()));
        TestServer.tick(5);
        System.out.println(TestServer.run("/loconautics find Probe Express"));
        System.out.println(TestServer.run("/loconautics lost"));
        System.out.println(TestServer.run("/dbgloco istrain " + train.car().subLevelId()));
        System.out.println(TestServer.run("/dbgloco graph"));
        System.out.println(TestServer.run("/dbgloco graph train"));
        System.out.println(TestServer.run("/dbgloco cartstate"));
        System.out.println(TestServer.run("/dbgloco ghostgap"));
        SableTrain.Car car = new SableTrain.Car(UUID.randomUUID(), train.car().carriage(), train.car().bogeys(), null, null);
        SableTrain ghost = new SableTrain(UUID.randomUUID(), LEVEL, car, false);
        ghost.setName("Ghost Line");
        SableTrainRegistry.register(ghost);
        int t = 0;
        while (!TrainResidency.bodyLost(ghost) && t < 3000) { TestServer.tick(1); t++; }
        System.out.println("lost after " + t + " " + TestServer.run("/loconautics lost"));
        System.out.println(TestServer.run("/dbgloco ghostgap"));
    }
}
