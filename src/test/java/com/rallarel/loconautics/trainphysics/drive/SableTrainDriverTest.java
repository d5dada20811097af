package com.rallarel.loconautics.trainphysics.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.content.trains.track.TrackShape;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A car assembled on a straight track becomes a registered Sable train that the server tick drives along the rail. */
class SableTrainDriverTest {
    private static final int Y = 100;
    private static final int Z = 500;
    private static final int X0 = 6000;
    private static final int X1 = 6080;

    private TrackGraph graph;
    private SableTrain train;

    @AfterEach
    void cleanUp() {
        ServerLevel level = TestServer.level();
        if (train != null && SableTrainRegistry.get(train.id()) != null) SableTrainSpawner.remove(train);
        if (graph != null) Create.RAILWAYS.trackNetworks.remove(graph.id);
        for (int x = X0; x <= X1; x++)
            for (int y = Y; y <= Y + 2; y++)
                level.setBlock(new BlockPos(x, y, Z), Blocks.AIR.defaultBlockState(), 2);
    }

    @Test
    void assembledCarIsRegisteredAndTheTickDrivesItAlongTheEdge() {
        ServerLevel level = TestServer.level();
        TrackNode west = track(level);
        BlockPos bogey = new BlockPos(X0 + 20, Y + 1, Z);
        train = assemble(level, bogey);

        assertNotNull(train, "the car on the rail assembles");
        assertSame(train, SableTrainRegistry.get(train.id()));
        assertSame(train, SableTrainRegistry.bySubLevel(train.car().subLevelId()));
        assertFalse(train.isDerailed());
        assertTrue(level.getBlockState(bogey).isAir(), "the car's blocks moved into its sub-level");
        assertEquals(1, train.car().bogeys().size());
        RailCarriage rail = train.car().bogeys().get(0).rail();
        assertSame(graph, rail.graph());
        assertEquals(X0 + 20.5, rail.center().x, 1e-6);
        Vector3d bodyBefore = SubLevelData.position(SubLevelData.resolve(level, train.car().subLevelId()));

        double travelled = 0;
        for (int i = 0; i < 40; i++) {
            // The throttle the propulsion stage hands the train (see the report: it cannot run here).
            train.setPowered(true);
            train.setTargetSpeed(0.5);
            TestServer.tick(1);
            travelled += train.speed();
        }

        assertTrue(train.speed() > 0.05, "the train accelerates toward its target: " + train.speed());
        assertFalse(train.isDerailed());
        assertTrue(rail.leading().node1 == west || rail.leading().node2 == west, "the bogey stays on the edge it was seated on");
        // The physics step runs before the tick's speed update, so the last tick's speed is not travelled yet.
        double driven = travelled - train.speed();
        assertEquals(X0 + 20.5 + driven, rail.center().x, 1e-3, "the bogey's rail point moved by the distance driven");
        assertEquals(Y + 1, rail.center().y, 1e-6, "the rail point rides a block above the track's nodes");
        assertEquals(Z + .5, rail.center().z, 1e-6);
        Vector3d bodyAfter = SubLevelData.position(SubLevelData.resolve(level, train.car().subLevelId()));
        assertEquals(driven, bodyAfter.x - bodyBefore.x, 1e-3, "the body went with its rail");
        assertEquals(0, bodyAfter.z - bodyBefore.z, 1e-6);
    }

    @Test
    void aCarDerailsWhenItRunsOffTheTrackEndOrLosesItsBogey() {
        ServerLevel level = TestServer.level();
        track(level);
        train = assemble(level, new BlockPos(X1 - 2, Y + 1, Z));
        for (int i = 0; i < 40 && !train.isDerailed(); i++) {
            train.setPowered(true);
            train.setTargetSpeed(0.5);
            TestServer.tick(1);
        }
        assertTrue(train.isDerailed(), "ran off the east end");
        assertTrue(train.derailedAtTrackEnd());
        SableTrainSpawner.remove(train);

        train = assemble(level, new BlockPos(X0 + 20, Y + 1, Z));
        ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
        level.setBlock(sub.getPlot().getCenterBlock().offset(train.car().bogeys().get(0).localPos()), Blocks.STONE.defaultBlockState(), 3);
        TestServer.tick(2);
        assertTrue(train.isDerailed(), "a car with no bogey left rides on as a free body");
        assertFalse(train.derailedAtTrackEnd());
    }

    private static SableTrain assemble(ServerLevel level, BlockPos bogey) {
        level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        level.setBlock(bogey.above(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(bogey.above().relative(Direction.WEST), Blocks.STONE.defaultBlockState(), 3);
        return SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), "Probe Express");
    }

    /** A straight track along x: track blocks at y=100 and a two-way edge between its end nodes (built by hand: placed track joins no graph here). */
    private TrackNode track(ServerLevel level) {
        graph = new TrackGraph();
        Vec3 up = new Vec3(0, 1, 0);
        TrackNode west = graph.addNode(new TrackNodeLocation(X0 + .5, Y, Z + .5).in(level), 1, up);
        TrackNode east = graph.addNode(new TrackNodeLocation(X1 + .5, Y, Z + .5).in(level), 1, up);
        graph.putConnection(west, east, new TrackEdge(west, east, null, TrackMaterial.ANDESITE));
        graph.putConnection(east, west, new TrackEdge(east, west, null, TrackMaterial.ANDESITE));
        Create.RAILWAYS.trackNetworks.put(graph.id, graph);
        for (int x = X0; x <= X1; x++)
            level.setBlock(new BlockPos(x, Y, Z), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 2);
        return west;
    }
}
