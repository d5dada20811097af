// Stand-in for Flywheel: dev.engine_room.flywheel.lib.visualization.VisualizationHelper.
package dev.engine_room.flywheel.lib.visualization;

public class VisualizationHelper {
}
