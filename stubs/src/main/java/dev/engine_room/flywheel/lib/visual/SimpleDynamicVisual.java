// Stand-in for Flywheel: dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual.
package dev.engine_room.flywheel.lib.visual;

public interface SimpleDynamicVisual {
}
