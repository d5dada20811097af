// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraphHelper.
package com.simibubi.create.content.trains.graph;

public class TrackGraphHelper {
}
