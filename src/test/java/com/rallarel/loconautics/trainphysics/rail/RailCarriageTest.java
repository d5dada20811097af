/*
 * Builds a small track graph by hand. start and junction lie 10 blocks apart along x; from the
 * junction one edge runs on along x to straight and another bends to branch. The graph is added to
 * Create's railway networks before each test and removed after, so carriages placed on it can find
 * it. Each carriage starts 5 blocks along start→junction; one tick at speed 8 takes its lead past
 * the junction at 10, so the exit it chose shows in leading().node2.
 */
package com.rallarel.loconautics.trainphysics.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rallarel.loconautics.TestServer;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackMaterial;
import net.createmod.catnip.data.Couple;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** At a junction a rail carriage goes straight unless steered, and its trailing point takes the exit its lead took. */
class RailCarriageTest {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own empty
     * graph.
     */
    private final TrackGraph graph = new TrackGraph();
    private TrackNode start, junction, straight, branch;

    @BeforeEach
    void junction() {
        ServerLevel level = TestServer.level();
        start = node(level, 6000.5, 300.5);
        junction = node(level, 6010.5, 300.5);
        straight = node(level, 6020.5, 300.5);
        // branch lies 9 blocks along x and 3 toward negative z from the junction. Steering toward
        // (0,0,-1) therefore favours it, while with no steer the straight exit wins.
        branch = node(level, 6019.5, 297.5);
        connect(start, junction);
        connect(junction, straight);
        connect(junction, branch);
        Create.RAILWAYS.trackNetworks.put(graph.id, graph);
    }

    @AfterEach
    void remove() {
        Create.RAILWAYS.trackNetworks.remove(graph.id);
    }

    @Test
    void goesStraightUnlessSteeredAndTheTrailingPointFollowsTheLead() {
        RailCarriage plain = carriage();
        plain.setSpeed(8);
        plain.tick();
        assertSame(straight, plain.leading().node2, "no steer: the straightest exit");

        RailCarriage steered = carriage();
        steered.setSteerTarget(new Vec3(0, 0, -1));
        steered.setSpeed(8);
        steered.tick();
        assertSame(branch, steered.leading().node2, "steered north: the branch");
        // With the steer cleared, the trailing point, still behind the junction, must follow the
        // edge the lead already took and not pick the straight exit on its own.
        steered.setSteerTarget(null);
        steered.tick();
        assertSame(branch, steered.trailing().node2, "the trailing point took the same exit");
        // The one-block span is the 1.0 passed to RailCarriage.at.
        assertEquals(1.0, steered.leadingPos().distanceTo(steered.trailingPos()), 1e-3, "the span stays one block");
    }

    private RailCarriage carriage() {
        TrackGraphLocation at = new TrackGraphLocation();
        at.graph = graph;
        at.edge = Couple.create(start.getLocation(), junction.getLocation());
        at.position = 5;
        RailCarriage carriage = RailCarriage.at(at, UP, 1.0, 0.0);
        assertNotNull(carriage);
        return carriage;
    }

    private TrackNode node(ServerLevel level, double x, double z) {
        // Every node shares height 150 and the normal UP, so the graph is flat.
        return graph.addNode(new TrackNodeLocation(x, 150, z).in(level), 1, UP);
    }

    private void connect(TrackNode a, TrackNode b) {
        graph.putConnection(a, b, new TrackEdge(a, b, null, TrackMaterial.ANDESITE));
        // Each connection is put in both directions, so the edge can be looked up from either end.
        graph.putConnection(b, a, new TrackEdge(b, a, null, TrackMaterial.ANDESITE));
    }
}
