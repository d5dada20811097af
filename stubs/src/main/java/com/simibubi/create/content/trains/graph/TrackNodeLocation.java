// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackNodeLocation.
package com.simibubi.create.content.trains.graph;

public class TrackNodeLocation {
    public static class DiscoveredLocation {
    }
}
