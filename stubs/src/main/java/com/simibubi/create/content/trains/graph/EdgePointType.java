// Stand-in for Create: com.simibubi.create.content.trains.graph.EdgePointType.
package com.simibubi.create.content.trains.graph;

public class EdgePointType {
}
