// Stand-in for Flywheel: dev.engine_room.flywheel.api.visualization.VisualizationContext, what a visual draws with.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

public interface VisualizationContext {
    InstancerProvider instancerProvider();
}
