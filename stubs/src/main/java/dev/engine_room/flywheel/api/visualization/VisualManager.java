// Stand-in for Flywheel: dev.engine_room.flywheel.api.visualization.VisualManager, queues objects to get or lose visuals.
package dev.engine_room.flywheel.api.visualization;

public interface VisualManager<T> {
    void queueAdd(T object);

    void queueRemove(T object);
}
