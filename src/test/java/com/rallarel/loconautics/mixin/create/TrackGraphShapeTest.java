/*
 * Lays straight track in the world with a player's item use and reads back Create's track graph to
 * check its shape: node count, edge count and length, net ids, and where a station sits. layByHand
 * places the track and ticks once, graphAt finds the graph by a node at a block face, and edges,
 * netIds and at read that graph. Each test works in its own row z and clears its stone and track
 * in finally, so later tests start on empty ground. A station's spot is turned into a world point
 * so it can be compared before and after the graph changes.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** Create's track graph as the mod's routes and map read it: nodes only where track ends or branches. */
class TrackGraphShapeTest {
    /**
     * Height of the track row: the stone goes at Y - 1 and the track at Y.
     */
    private static final int Y = 64;

    @Test
    void aStraightTrackLaidByAPlayerIsOneEdgeBetweenItsEnds() {
        int z = 760;
        // Blocks 7400 to 7415 inclusive are 16 pieces, so the ends sit at x 7400 and x 7416 and
        // the single edge is 16 long.
        layByHand(7400, 7415, z);
        try {
            TrackGraph graph = graphAt(7400, z);
            assertEquals(2, graph.getNodes().size());
            // Edges are gathered from every node, so each connection is counted once from each
            // end.
            List<TrackEdge> edges = edges(graph);
            assertEquals(2, edges.size(), "one edge, both ways");
            assertEquals(16, edges.get(0).getLength(), 1e-9);
        } finally {
            // The box spans Y - 1 to Y, which takes away both the stone and the track.
            ItemUseFixtures.clearBlocks(new BlockPos(7400, Y - 1, z), new BlockPos(7415, Y, z));
        }
    }

    @Test
    void breakingTheMiddleOfARunLeavesTwoGraphsAndAStationKeepsItsSpotAsTheRunGrows() {
        int z = 770;
        ServerLevel level = TestServer.level();
        layByHand(7400, 7409, z);
        // The station stands beside the track in row z + 1, over block 7405 of the first 10-block
        // run.
        GlobalStation station = TrainFixtures.station(level, new BlockPos(7405, Y, z + 1), "Midway").getStation();
        // The station's world point is taken before the run grows, to compare against later
        // graphs.
        Vec3 spot = at(graphAt(7400, z), station);
        try {
            // 7410 abuts 7409, so the run becomes 7400 to 7419, 20 blocks with ends at x 7400 and
            // x 7420.
            layByHand(7410, 7419, z);
            TrackGraph grown = graphAt(7400, z);
            assertEquals(2, grown.getNodes().size(), "the run's two pieces join into one edge");
            assertEquals(0, spot.distanceTo(at(grown, station)), 1e-6);

            // Removing 7412 leaves 7400 to 7411 to the west and 7413 to 7419 to the east; the
            // station at 7405 stays on the west piece.
            level.setBlock(new BlockPos(7412, Y, z), Blocks.AIR.defaultBlockState(), 3);
            TrackGraph west = graphAt(7400, z);
            // Looked up at 7419, this graph is found by its node at x 7420, the east face of that
            // block.
            TrackGraph east = graphAt(7419, z);
            assertNotSame(west, east);
            assertEquals(2, west.getNodes().size());
            assertEquals(2, east.getNodes().size());
            assertEquals(0, spot.distanceTo(at(west, station)), 1e-6);
            assertTrue(Collections.disjoint(netIds(west), netIds(east)), "a node's net id is its own across graphs");
        } finally {
            // The box reaches z + 1 so the station's block is cleared too.
            ItemUseFixtures.clearBlocks(new BlockPos(7400, Y - 1, z), new BlockPos(7419, Y, z + 1));
        }
    }

    /** A player looking east places track on stone from x0 to x1 (both included) in row z; the track then joins the graph. */
    private static void layByHand(int x0, int x1, int z) {
        FakePlayer player = ItemUseFixtures.fakePlayer("platelayer");
        // Yaw -90 faces +x, so each placement looks east along the row; the player stands 3.5
        // blocks west of the first block and one above the track row.
        player.moveTo(x0 - 3.5, Y + 1, z + .5, -90f, 0f);
        for (int x = x0; x <= x1; x++)
            ItemUseFixtures.placeOnStone(player, AllBlocks.TRACK.asItem(), new BlockPos(x, Y - 1, z), Direction.UP);
        // One tick lets the server take in the placed track before the graph is read.
        TestServer.tick(1);
    }

    /** The graph holding the track end at the west face of the block at x in row z. */
    private static TrackGraph graphAt(int x, int z) {
        // Scans every network and returns the first with a node within 1e-9 of either x face of
        // the block, so graphAt works for a west end (node at x) or an east end (node at x + 1).
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            for (TrackNodeLocation location : graph.getNodes())
                if (location.getLocation().distanceTo(new Vec3(x, Y, z + .5)) < 1e-9
                    || location.getLocation().distanceTo(new Vec3(x + 1, Y, z + .5)) < 1e-9)
                    return graph;
        // No match fails the calling test with the coordinates asked for.
        throw new AssertionError("no graph at " + x + " " + z);
    }

    private static List<TrackEdge> edges(TrackGraph graph) {
        List<TrackEdge> out = new ArrayList<>();
        for (TrackNodeLocation location : graph.getNodes())
            out.addAll(graph.getConnectionsFrom(graph.locateNode(location)).values());
        return out;
    }

    private static List<Integer> netIds(TrackGraph graph) {
        // One net id per node, in the order the graph lists its nodes.
        return graph.getNodes().stream().map(l -> graph.locateNode(l).getNetId()).toList();
    }

    /** Where on the track the station stands, from its edge and distance. */
    private static Vec3 at(TrackGraph graph, GlobalStation station) {
        TrackNode a = graph.locateNode(station.edgeLocation.getFirst());
        TrackNode b = graph.locateNode(station.edgeLocation.getSecond());
        // The couple is built in the station's own order, first then second, to fetch the edge it
        // was placed on.
        TrackEdge edge = graph.getConnection(Couple.create(a, b));
        assertNotNull(edge, "the station sits on an edge of the graph");
        // The station's position is a distance along the edge; dividing by the length gives the
        // fraction getPosition takes, so 4 along a 16-long edge becomes 0.25.
        return edge.getPosition(graph, station.position / edge.getLength());
    }
}
