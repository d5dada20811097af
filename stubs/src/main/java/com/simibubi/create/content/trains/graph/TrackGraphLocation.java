// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraphLocation.
package com.simibubi.create.content.trains.graph;

public class TrackGraphLocation {
}
