// Stand-in for Create: com.simibubi.create.content.trains.graph.DiscoveredPath.
package com.simibubi.create.content.trains.graph;

public interface DiscoveredPath {
}
