/*
 * Builds a straight track row, assembles a car on it through the Cabs and TrainFixtures helpers,
 * and checks the resulting SableTrain end to end. The tests cover registration, driving by a
 * seated player, handbrake stopping, derailing at the track end or on bogey loss, the per-bogey
 * rail link kept for clients, and a redstone-powered handbrake. Each test sets the instance fields
 * graph, train and driver. cleanUp reads them after every test to unseat the driver and clear the
 * track row, so every test must assign train before it can fail.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.visual.BogeyYawVisual;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.content.brakes.HandbrakeBlock;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;
import java.util.UUID;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A car assembled on a straight track becomes a registered Sable train that its driver drives along the rail. */
class SableTrainDriverTest {
    /**
     * Every test uses this one row of track, x 6000..6080 at y 100, z 500, so the tests run one
     * after another on the same ground and depend on cleanUp clearing it.
     */
    private static final int Y = 100;
    private static final int Z = 500;
    private static final int X0 = 6000;
    private static final int X1 = 6080;

    /**
     * The railway graph found by track(); tests compare each bogey's rail graph to it by identity.
     */
    private TrackGraph graph;
    private SableTrain train;
    private Cabs.Driver driver;

    /**
     * JUnit makes a fresh instance per test by default, so driver is null in tests that assemble a
     * car without a cab and only a seated driver is made to leave.
     */
    @AfterEach
    void cleanUp() {
        if (driver != null) driver.leave();
        clearTrackRow(train, X0, X1, Y, Z);
    }

    @Test
    void aPlayerAtTheCabControllerDrivesTheCarAlongTheEdgeAndItsHandbrakeStopsIt() {
        ServerLevel level = TestServer.level();
        track(level);
        // The bogey sits one block above the track at x 6020, twenty blocks in from the west end.
        BlockPos bogey = new BlockPos(X0 + 20, Y + 1, Z);
        driver = Cabs.driver(level);
        train = Cabs.build(level, bogey, Direction.EAST, driver.getUUID(), "Probe Express");

        // Assembly must register the train under both its id and its sub-level id, and move its
        // blocks out of the world into the sub-level.
        assertNotNull(train, "the car on the rail assembles");
        assertSame(train, SableTrainRegistry.get(train.id()));
        assertSame(train, SableTrainRegistry.bySubLevel(train.car().subLevelId()));
        assertTrue(level.getBlockState(bogey).isAir(), "the car's blocks moved into its sub-level");
        RailCarriage rail = train.car().bogeys().get(0).rail();
        assertSame(graph, rail.graph());
        // The rail point starts at the bogey block's centre, 6020 + 0.5 = 6020.5.
        assertEquals(X0 + 20.5, rail.center().x, 1e-6);
        // Records the sub-level body's world position so its movement can be compared with the
        // rail point's.
        Vector3d bodyBefore = SubLevelData.position(SubLevelData.resolve(level, train.car().subLevelId()));

        // Forward held: the controller's notches reach the transmission, which passes the engine's
        // rotation on to the bearing axle beside the bogey.
        Cabs.takeControls(driver, train);
        // zza is the forward movement input of the seated player; 1 holds forward for the whole
        // drive.
        driver.zza = 1;
        TestServer.tick(100);
        // The axle is looked up inside the car body's sub-level, because assembly moved it there.
        BearingAxleBlockEntity axle = SubLevelBlocks.find(SableTrainSpawner.carBody(train), BearingAxleBlockEntity.class);
        assertTrue(axle.hasSource() && axle.getSpeed() != 0, "the bearing axle turns: " + axle.getSpeed());
        assertTrue(train.speed() > 0.05, "the train rolls: " + train.speed());
        assertFalse(train.isDerailed());
        assertSame(graph, rail.graph(), "the bogey stays on the track's graph");
        TravellingPoint lead = rail.leading();
        assertSame(lead.edge, graph.getConnection(Couple.create(lead.node1, lead.node2)), "on an edge of that graph");
        // Distance the rail point has moved east from its start at 6020.5; more than one block
        // counts as driven.
        double driven = rail.center().x - (X0 + 20.5);
        assertTrue(driven > 1, "the bogey's rail point moved along the edge: " + driven);
        // The graph's nodes sit at y 100 (see track()), while the rail point stays at y 101 and
        // keeps z on the track centre line, 500.5.
        assertEquals(Y + 1, rail.center().y, 1e-6, "the rail point rides a block above the track's nodes");
        assertEquals(Z + .5, rail.center().z, 1e-6);
        Vector3d bodyAfter = SubLevelData.position(SubLevelData.resolve(level, train.car().subLevelId()));
        // The body must have moved by the same x distance as its rail point, within 0.001, with no
        // sideways z drift.
        assertEquals(driven, bodyAfter.x - bodyBefore.x, 1e-3, "the body went with its rail");
        assertEquals(0, bodyAfter.z - bodyBefore.z, 1e-6);

        // The powered handbrake outdoes the throttle, and the car stays stopped once it is let go.
        Cabs.handbrake(train, true);
        // The throttle is still held here, so the brake has to win against it.
        TestServer.tick(60);
        assertTrue(train.isBraked());
        // After 60 ticks braked, the position is sampled; 10 more ticks with the throttle held
        // must not move it by more than 0.01.
        double held = rail.center().x;
        TestServer.tick(10);
        assertEquals(held, rail.center().x, 1e-2, "braked to a stop against the throttle");
        // With the throttle released the speed must settle to exactly 0 and the car stay where it
        // was held.
        driver.zza = 0;
        TestServer.tick(20);
        assertEquals(0, train.speed(), 1e-9);
        assertEquals(held, rail.center().x, 1e-2);
    }

    @Test
    void aCarDerailsWhenItIsDrivenOffTheTrackEndOrLosesItsBogey() {
        ServerLevel level = TestServer.level();
        track(level);
        driver = Cabs.driver(level);
        train = Cabs.build(level, new BlockPos(X0 + 20, Y + 1, Z), Direction.EAST, driver.getUUID(), "Probe Express");
        Cabs.takeControls(driver, train);
        driver.zza = 1;
        // Ticks one at a time, up to 600 ticks, so the loop stops on the tick the derail happens
        // instead of overshooting.
        for (int i = 0; i < 600 && !train.isDerailed(); i++) TestServer.tick(1);
        assertTrue(train.isDerailed(), "ran off the east end");
        // Running past the last track must be recorded as a track-end derail, unlike the
        // bogey-loss case below.
        assertTrue(train.derailedAtTrackEnd());
        // The derailed train is removed before a second car is assembled on the same spot.
        SableTrainSpawner.remove(train);

        train = assemble(level, new BlockPos(X0 + 20, Y + 1, Z));
        ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
        // The sub-level plot's centre block plus the bogey's local position gives the bogey's
        // block in the plot; overwriting it with stone (flag 3 notifies neighbours and clients)
        // leaves the car with no bogey.
        level.setBlock(sub.getPlot().getCenterBlock().offset(train.car().bogeys().get(0).localPos()), Blocks.STONE.defaultBlockState(), 3);
        TestServer.tick(2);
        assertTrue(train.isDerailed(), "a car with no bogey left rides on as a free body");
        assertFalse(train.derailedAtTrackEnd());
    }

    @Test
    void theTickStoresEachBogeysRailLinkForClientsAndClearsItWhenDerailed() {
        ServerLevel level = TestServer.level();
        track(level);
        train = assemble(level, new BlockPos(X0 + 20, Y + 1, Z));
        ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
        // The bogey block entity is read from its plot position, where assembly moved it.
        AbstractBogeyBlockEntity bogey = (AbstractBogeyBlockEntity) level.getBlockEntity(
                sub.getPlot().getCenterBlock().offset(train.car().bogeys().get(0).localPos()));

        TestServer.tick(10);
        // After some ticks the tick must have stored a rail link on the bogey, naming this graph
        // and tracking the leading point within 0.001.
        BogeyYawVisual.Link link = BogeyYawVisual.getRailLink(bogey);
        assertNotNull(link);
        assertEquals(graph.id, link.graphId());
        RailCarriage rail = train.car().bogeys().get(0).rail();
        assertEquals(rail.leading().position, link.leadPos(), 1e-3, "the link follows the rail point");

        // Derails the train directly instead of driving it off the track, so the test covers only
        // the clearing of the link.
        train.setDerailed(true, DerailReason.BOGEYS_LOST);
        TestServer.tick(1);
        assertNull(BogeyYawVisual.getRailLink(bogey), "a derailed bogey drops its rail pose");
    }

    @Test
    void aPoweredHandbrakeOnTheCarSetsItsBrakeUntilTheSignalGoes() {
        ServerLevel level = TestServer.level();
        track(level);
        BlockPos bogey = new BlockPos(X0 + 20, Y + 1, Z);
        // The handbrake goes two blocks above the bogey, and a redstone block east of it powers it
        // before assembly, so both are carried into the car.
        BlockPos brake = bogey.above(2);
        level.setBlock(brake, LoconauticsRegistries.HANDBRAKE.get().defaultBlockState(), 3);
        level.setBlock(brake.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        assertTrue(level.getBlockState(brake).getValue(HandbrakeBlock.POWERED), "the redstone block sets the brake");
        train = assemble(level, bogey);
        TestServer.tick(1);
        // A full redstone signal must give a handbrake of exactly 1, and the weight-based brake
        // scale must fall in (0, 1].
        assertEquals(1.0, train.handbrake(), 1e-9, "full signal, full handbrake");
        assertTrue(train.isBraked());
        assertTrue(train.brakeScale() > 0 && train.brakeScale() <= 1, "scaled by the car's weight: " + train.brakeScale());

        ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
        // The brake's plot position is the bogey's plot position raised by two, the same offset as
        // before assembly; its east neighbour is the redstone block, now inside the sub-level.
        BlockPos plotBrake = sub.getPlot().getCenterBlock().offset(train.car().bogeys().get(0).localPos()).above(2);
        level.setBlock(plotBrake.relative(Direction.EAST), Blocks.AIR.defaultBlockState(), 3);
        // After the power source is removed, several ticks pass before the test requires a
        // handbrake of 0.
        TestServer.tick(11);
        assertEquals(0.0, train.handbrake(), 1e-9, "released without signal");
        assertFalse(train.isBraked());
    }

    /**
     * Assembles a plain car with no cab: the fixture bogey with its stone, plus a stone block west
     * of the block above the bogey, heading +x under a random owner.
     */
    private static SableTrain assemble(ServerLevel level, BlockPos bogey) {
        TrainFixtures.bogeyWithStone(level, bogey);
        level.setBlock(bogey.above().relative(Direction.WEST), Blocks.STONE.defaultBlockState(), 3);
        return SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), "Probe Express");
    }

    /** A straight track along x at y=100, joined into the railway graph by its own block tick. */
    private void track(ServerLevel level) {
        layTrack(X0, X1, Y, Z);
        // The new graph is the one with a node at the west end of the row, (6000, 100, 500.5);
        // orElseThrow fails the test if laying the track formed no graph there.
        graph = Create.RAILWAYS.trackNetworks.values().stream()
                .filter(g -> g.getNodes().stream().anyMatch(n -> n.getLocation().equals(new Vec3(X0, Y, Z + .5))))
                .findFirst().orElseThrow();
    }
}
