// Stand-in for Flywheel: dev.engine_room.flywheel.api.visualization.VisualizationContext.
package dev.engine_room.flywheel.api.visualization;

public interface VisualizationContext {
}
