package com.rallarel.loconautics.common.railway;

import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Pair;

/**
 * Thread-safe store of junction routing overrides. Keys are junction node ids
 * in the {@code "dimension@x,y,z"} form of {@link #nodeId(TrackNodeLocation)};
 * values are the id of the neighbour node the train must route toward.
 *
 * <p>{@link #wrap} decorates a track selector: when two or more options are
 * offered and one of them leaves an overridden junction toward the named
 * neighbour, that option is returned. Otherwise, including when no offered
 * option matches, the original selector decides.
 */
public final class PointOverrides {

    private static final Map<String, String> POINTS = new ConcurrentHashMap<>();

    private PointOverrides() {}

    /** Identity string for a track node location: {@code "dimension@x,y,z"}. */
    public static String nodeId(TrackNodeLocation location) {
        // Format is dimension id, "@", then the three coordinates as getX/getY/getZ return them,
        // e.g. "minecraft:overworld@10,64,-3". Keys passed to set and clear must use this exact
        // form or they never match.
        return location.getDimension().location() + "@" + location.getX() + "," + location.getY() + "," + location.getZ();
    }

    /** Pin {@code junction} to route toward {@code toward}. */
    public static void set(String junction, String toward) {
        POINTS.put(junction, toward);
    }

    /** Clear {@code junction}'s override. */
    public static void clear(String junction) {
        POINTS.remove(junction);
    }

    public static Map<String, String> all() {
        // Map.copyOf gives an unmodifiable snapshot, so later set or clear calls do not show in
        // it.
        return Map.copyOf(POINTS);
    }

    public static void clearAll() {
        POINTS.clear();
    }

    /**
     * Decorate an original selector with the overrides. The original selector is
     * only consulted when no override applies to the offered options.
     */
    public static TravellingPoint.ITrackSelector wrap(TravellingPoint.ITrackSelector original) {
        return (graph, options) -> {
            // The override is checked before the original selector on every call.
            Map.Entry<TrackNode, TrackEdge> forced = choose(options.getSecond());
            return forced != null ? forced : original.apply(graph, options);
        };
    }

    /**
     * Pick the option whose edge starts at an overridden junction and leads to the
     * override's target node, else {@code null} to defer to the original selector.
     */
    private static Map.Entry<TrackNode, TrackEdge> choose(List<Map.Entry<TrackNode, TrackEdge>> options) {
        // With fewer than two options there is no junction choice to force. An empty map skips
        // building id strings for every option.
        if (POINTS.isEmpty() || options.size() < 2) {
            return null;
        }
        // If several options match, the first in list order wins.
        for (Map.Entry<TrackNode, TrackEdge> option : options) {
            // The edge's node1 is the junction looked up. The option's key node must equal the
            // stored target id.
            String toward = POINTS.get(nodeId(option.getValue().node1.getLocation()));
            if (toward != null && toward.equals(nodeId(option.getKey().getLocation()))) {
                return option;
            }
        }
        return null;
    }
}
