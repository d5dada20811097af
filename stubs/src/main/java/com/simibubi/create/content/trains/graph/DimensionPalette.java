// Stand-in for Create: com.simibubi.create.content.trains.graph.DimensionPalette.
package com.simibubi.create.content.trains.graph;

public class DimensionPalette {
}
