// Stand-in for Create: com.simibubi.create.content.trains.graph.EdgeData.
package com.simibubi.create.content.trains.graph;

public class EdgeData {
}
