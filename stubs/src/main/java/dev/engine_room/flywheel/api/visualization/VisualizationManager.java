// Stand-in for Flywheel: dev.engine_room.flywheel.api.visualization.VisualizationManager.
package dev.engine_room.flywheel.api.visualization;

public class VisualizationManager {
}
