// Stand-in for Flywheel: dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer.
package dev.engine_room.flywheel.lib.visualization;

public class SimpleBlockEntityVisualizer {
}
