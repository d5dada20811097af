/*
 * Builds a nether portal across a track row at PORTAL_X and lays track up to it, expecting track
 * on the nether side and one graph joining both ends by an inter-dimensional edge; 40 more nether
 * blocks give the train room to run. The first test drives a cab in and checks, in order: it
 * straddles the portal plane with a twin body in the nether where the frame maps it, its bogey's
 * block is cut away while crossing, and train, body and bogey move to the nether. The train must
 * then run on until clear of the plane. The second test, on a row 320 blocks south, keeps a second
 * player on the engine's deck each tick. Only that player may earn Create's train_portal
 * advancement, and they must arrive standing on the car. The actors and the row's z are fields so
 * one after-each cleanup serves both tests.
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
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.trainphysics.portal.PortalCutLookup;
import com.rallarel.loconautics.trainphysics.portal.PortalFrame;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.portal.TrainPortalCrossing;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Map;
import java.util.UUID;
import net.createmod.catnip.data.Couple;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Track laid into a nether portal links to track in the nether; a train driven into the portal
 * straddles it, with a twin of its body in the nether, and is handed over to the nether, where it
 * runs on; a player standing on the car earns the portal advancement and comes along.
 */
class PortalCrossingTest {
    private static final int Y = 100;
    private static final int Z = 1960;
    private static final int PORTAL_X = 8000;
    private static final int X0 = 7960;

    /**
     * Starts at Z; the second test moves it south before building, and cleanup clears whichever
     * row was used.
     */
    private int z = Z;
    private SableTrain train;
    private Cabs.Driver driver;
    private Cabs.Driver rider;

    @AfterEach
    void cleanUp() {
        if (driver != null) driver.leave();
        if (rider != null) rider.leave();
        // Clears the overworld row only, ending just west of the portal column; train may be null.
        clearTrackRow(train, X0, PORTAL_X - 1, Y, z);
    }

    @Test
    void aTrainDrivenIntoAPortalCrossesIntoTheNether() {
        ServerLevel level = TestServer.level();
        ServerLevel nether = TestServer.server().getLevel(Level.NETHER);
        // The returned ends are used to confirm the straddled frame is this portal.
        Couple<TrackNodeLocation> ends = portalTrack(level, nether);
        driver = Cabs.driver(level);
        train = Cabs.build(level, new BlockPos(PORTAL_X - 12, Y + 1, z), Direction.EAST, driver.getUUID(), "Nether Express");
        Cabs.takeControls(driver, train);
        driver.zza = 1;
        RailCarriage rail = train.car().bogeys().get(0).rail();
        UUID body = train.car().subLevelId();
        // Ticks until a twin exists for the body, at most 300 ticks.
        for (int i = 0; i < 300 && PortalTwins.twinOf(body) == null; i++) TestServer.tick(1);

        // straddle gives the frame being crossed, or null once the car is clear; isPortal(ends)
        // ties it to the two track ends.
        PortalFrame frame = TrainPortalCrossing.straddle(body);
        assertTrue(frame != null && frame.isPortal(ends),
                "the car nearing the portal straddles its plane");
        ServerSubLevel twin = SubLevelData.resolve(nether, PortalTwins.twinOf(body));
        assertNotNull(twin, "its body got a twin in the nether");
        // toFar maps the overworld body position through the portal; only x is compared, within
        // half a block.
        Vector3d expected = frame.toFar(SubLevelData.position(SubLevelData.resolve(level, body)));
        assertEquals(expected.x, SubLevelData.position(twin).x, 0.5, "where the portal maps the body");
        // The bogey's block in world space: the plot's centre block offset by the bogey's local
        // position.
        BlockPos front = SubLevelData.resolve(level, body).getPlot().getCenterBlock().offset(train.car().bogeys().get(0).localPos());
        boolean cut = false;
        // Runs until the train changes level, at most 200 ticks; the lookup comes before each tick
        // so a cut seen on any tick counts.
        for (int i = 0; i < 200 && train.level() == level; i++) {
            cut |= PortalCutLookup.hidden(level, front);
            TestServer.tick(1);
        }
        assertTrue(cut, "the bogey's block was cut away as it passed the plane");

        assertSame(nether, train.level(), "the train was handed over to the nether");
        ServerSubLevel arrived = SubLevelData.resolve(nether, body);
        assertNotNull(arrived, "its body now lives in the nether");
        // The leading edge's first node must lie in the nether dimension.
        assertEquals(Level.NETHER, rail.leading().node1.getLocation().dimension, "its bogey on the nether track");
        double landed = SubLevelData.position(arrived).x;
        // After 40 ticks the body must have moved more than one block east of where it landed.
        TestServer.tick(40);
        assertFalse(train.isDerailed(), "it runs on along the nether track");
        assertTrue(SubLevelData.position(arrived).x > landed + 1, "and on away from the portal");
        assertNull(TrainPortalCrossing.straddle(body), "clear of the plane, the crossing is over");
    }

    @Test
    void aPlayerStandingOnACarThroughAPortalEarnsTheAdvancementAndComesAlong() {
        // 320 blocks south, so this row and portal do not meet the first test's.
        z = Z + 320;
        ServerLevel level = TestServer.level();
        ServerLevel nether = TestServer.server().getLevel(Level.NETHER);
        portalTrack(level, nether);
        driver = Cabs.driver(level);
        train = Cabs.build(level, new BlockPos(PORTAL_X - 12, Y + 1, z), Direction.EAST, driver.getUUID(), "Portal Rider");
        Cabs.takeControls(driver, train);
        driver.zza = 1;
        rider = Cabs.driver(level);
        ServerSubLevel car = SableTrainSpawner.carBody(train);
        // On top of the stone decking the engine.
        BlockPos deck = SubLevelBlocks.find(car, SmallEngineBlockEntity.class).getBlockPos().above(2);
        for (int i = 0; i < 500 && train.level() == level; i++) {
            // Turns the deck's plot coordinates into world space through the car's current pose;
            // the 0.5 offsets centre the rider on the block.
            Vector3d feet = car.logicalPose().transformPosition(new Vector3d(deck.getX() + .5, deck.getY(), deck.getZ() + .5));
            // Re-placed every tick so the rider stays on the moving car until it changes level, at
            // most 500 ticks.
            rider.moveTo(feet.x, feet.y, feet.z, 0, 0);
            TestServer.tick(1);
        }

        assertSame(nether, train.level(), "the train crossed into the nether");
        AdvancementHolder portal = TestServer.server().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("create", "train_portal"));
        assertTrue(rider.getAdvancements().getOrStartProgress(portal).isDone(), "the rider earned the portal advancement");
        // The driver stands beside the car, not on it, so only the rider qualifies.
        assertFalse(driver.getAdvancements().getOrStartProgress(portal).isDone(), "the driver beside the car did not");
        // One more tick before the rider's level is checked.
        TestServer.tick(1);
        assertSame(nether, rider.level(), "the rider came along to the nether");
        SubLevel on = Sable.HELPER.getTrackingSubLevel(rider);
        assertTrue(on != null && on.getUniqueId().equals(train.car().subLevelId()), "standing on the car there");
    }

    /**
     * A nether portal across the track row, track laid into it, and 40 blocks of track on from its
     * twin in the nether; the two ends the portal joins.
     */
    private Couple<TrackNodeLocation> portalTrack(ServerLevel level, ServerLevel nether) {
        assertNotNull(nether, "the server has a nether");
        // A 4-wide, 5-tall ring of obsidian around a 2-wide, 3-tall core of portal blocks on the Z
        // axis, in the column at PORTAL_X.
        for (int dz = -1; dz <= 2; dz++)
            for (int y = -1; y <= 3; y++) {
                boolean frame = dz == -1 || dz == 2 || y == -1 || y == 3;
                level.setBlock(new BlockPos(PORTAL_X, Y + y, z + dz), frame ? Blocks.OBSIDIAN.defaultBlockState()
                        : Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, Direction.Axis.Z), 3);
            }
        // Track stops one block short of the portal column.
        layTrack(X0, PORTAL_X - 1, Y, z);

        // Overworld x and z divided by 8, the nether scale, plus one block east: PORTAL_X 8000
        // gives 1001, and z 1960 gives 245.
        BlockPos farTrack = new BlockPos(PORTAL_X / 8 + 1, Y, z / 8);
        assertTrue(nether.getBlockState(farTrack).getBlock() instanceof TrackBlock, "a track leaves the portal in the nether");
        // Finds the graph holding the overworld node at the portal column.
        TrackGraph graph = graphAt(new TrackNodeLocation(PORTAL_X, Y, z + .5).in(Level.OVERWORLD));
        TrackNode near = graph.locateNode(new TrackNodeLocation(PORTAL_X, Y, z + .5).in(Level.OVERWORLD));
        TrackNode far = graph.locateNode(new TrackNodeLocation(farTrack.getX(), Y, farTrack.getZ() + .5).in(Level.NETHER));
        assertNotNull(far, "the nether end joined the same graph");
        // The edge straight from the near node to the far one must exist and be inter-dimensional.
        TrackEdge link = graph.getConnectionsFrom(near).get(far);
        assertTrue(link != null && link.isInterDimensional(), "an edge through the portal joins the two ends");
        // Forty east-west track blocks east of the nether track, so an arriving train can run on.
        for (int x = farTrack.getX() + 1; x <= farTrack.getX() + 40; x++)
            nether.setBlock(new BlockPos(x, Y, farTrack.getZ()), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
        // One tick so the new nether track is processed before any train arrives.
        TestServer.tick(1);
        return Couple.create(near.getLocation(), far.getLocation());
    }

    private static TrackGraph graphAt(TrackNodeLocation location) {
        for (Map.Entry<UUID, TrackGraph> entry : Create.RAILWAYS.trackNetworks.entrySet())
            if (entry.getValue().locateNode(location) != null) return entry.getValue();
        throw new AssertionError("no graph holds " + location);
    }
}
