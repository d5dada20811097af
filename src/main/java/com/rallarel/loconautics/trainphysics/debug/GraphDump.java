/*
 * Adds the graph debug branch over Create's track networks in Create.RAILWAYS.trackNetworks. The
 * summary counts each graph's nodes, its outgoing connections and the registered Sable cars whose
 * carriage sits on that graph. The dump writes every connection to the server log. The train
 * subcommand picks the command train and prints its carriage rail and each bogey rail. All three
 * share formatters that turn rails, travelling points and node locations into short text.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Track graph dumps: {@code graph} lists every graph with its size and the Sable cars on it,
 * {@code graph dump} writes every edge to the log, {@code graph train} shows where the looked-at
 * train's rails sit on their graph.
 */
public final class GraphDump {
    private GraphDump() {}

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("graph")
                .executes(GraphDump::summary)
                .then(Commands.literal("dump").executes(GraphDump::dump))
                .then(Commands.literal("train").executes(GraphDump::train)));
    }

    private static int summary(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        Map<java.util.UUID, TrackGraph> graphs = Create.RAILWAYS.trackNetworks;
        source.sendSuccess(() -> Component.literal(graphs.size() + " track graph(s)"), false);
        for (TrackGraph graph : graphs.values()) {
            // Counts connections going out of every node, so a segment stored in both directions
            // is counted once per direction.
            int edges = edgeCount(graph);
            // Cars are matched to a graph by object identity, and a car with no carriage is not
            // counted on any graph.
            long cars = SableTrainRegistry.all().stream()
                    .filter(t -> t.car() != null && t.car().carriage() != null && t.car().carriage().graph() == graph)
                    .count();
            source.sendSuccess(() -> Component.literal("  " + LogFormat.shortId(graph.id) + ": "
                    + graph.getNodes().size() + " node(s), " + edges + " edge(s), " + cars + " Sable car(s)"), false);
        }
        // The result is the number of graphs, which is 0 when none exist.
        return graphs.size();
    }

    private static int dump(CommandContext<CommandSourceStack> ctx) {
        // Output goes to the server log rather than to chat; only the total edge count is sent
        // back to the source.
        int edges = 0;
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            LoconauticsConstants.LOGGER.info("[graph] {} with {} node(s)", graph.id, graph.getNodes().size());
            for (TrackNodeLocation location : graph.getNodes()) {
                // Nodes are listed by location; locateNode turns each location back into the node
                // whose outgoing connections are walked.
                TrackNode node = graph.locateNode(location);
                for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node).entrySet()) {
                    TrackEdge edge = entry.getValue();
                    // Each line shows source -> target with the edge length, tagged curve for a
                    // turn and crossing for an inter-dimensional edge.
                    LoconauticsConstants.LOGGER.info("[graph]   {} -> {} length {}{}{}", xyz(location),
                            xyz(entry.getKey().getLocation()), LogFormat.f(edge.getLength()),
                            edge.isTurn() ? " curve" : "", edge.isInterDimensional() ? " crossing" : "");
                    edges++;
                }
            }
        }
        int total = edges;
        ctx.getSource().sendSuccess(() -> Component.literal("wrote " + total + " edge(s) to the log"), false);
        return total;
    }

    private static int train(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        SableTrain train = SableTrainSpawner.pickCommandTrain(source);
        // A picked train that has no car has nothing to show and fails with the same message.
        if (train == null || train.car() == null) {
            source.sendFailure(Component.literal("no Sable train in sight (or built yet, from the console)"));
            return 0;
        }
        List<String> lines = new ArrayList<>();
        lines.add("train '" + train.name() + "' " + LogFormat.shortId(train.id()));
        // span is the car's own carriage rail. Each bogey follows as b0, b1 and so on in list
        // order, marked (off) when the train reports that bogey's local position as off track.
        lines.add(rail("span", train.car().carriage()));
        for (int i = 0; i < train.car().bogeys().size(); i++) {
            SableTrain.Bogey bogey = train.car().bogeys().get(i);
            lines.add(rail("b" + i + (train.isBogeyOffTrack(bogey.localPos()) ? " (off)" : ""), bogey.rail()));
        }
        for (String line : lines) source.sendSuccess(() -> Component.literal(line), false);
        // The result is the number of lines sent: the header, the span and one line per bogey.
        return lines.size();
    }

    private static String rail(String name, RailCarriage rail) {
        // A missing rail gives a short line; otherwise the extra flags are appended only when they
        // apply.
        if (rail == null) return name + ": no rail";
        return name + ": graph " + (rail.graph() == null ? "none" : LogFormat.shortId(rail.graph().id))
                + ", lead " + point(rail.leading()) + ", trail " + point(rail.trailing())
                + ", spacing " + LogFormat.f(rail.bogeySpacing())
                + (rail.edgesValid() ? "" : ", edges gone") + (rail.reachedEnd() ? ", at an end" : "")
                + (rail.isIndependent() ? ", independent" : "");
    }

    private static String point(TravellingPoint p) {
        // A point with no edge is off the track, so its nodes are never read.
        if (p == null || p.edge == null) return "off edge";
        // Shows the edge's two node locations and the point's position value along that edge.
        return xyz(p.node1.getLocation()) + "->" + xyz(p.node2.getLocation()) + " @" + LogFormat.f(p.position);
    }

    private static String xyz(TrackNodeLocation location) {
        Vec3 v = location.getLocation();
        return "(" + LogFormat.f(v.x) + " " + LogFormat.f(v.y) + " " + LogFormat.f(v.z) + ")";
    }

    private static int edgeCount(TrackGraph graph) {
        int n = 0;
        // Sums the connections leaving every node, the same count the dump loop reaches line by
        // line.
        for (TrackNodeLocation location : graph.getNodes()) n += graph.getConnectionsFrom(graph.locateNode(location)).size();
        return n;
    }
}
