// Stand-in for Flywheel: dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual.
package dev.engine_room.flywheel.lib.visual;

public class AbstractBlockEntityVisual<T> {
}
