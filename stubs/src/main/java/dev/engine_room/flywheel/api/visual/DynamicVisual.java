// Stand-in for Flywheel: dev.engine_room.flywheel.api.visual.DynamicVisual.
package dev.engine_room.flywheel.api.visual;

public interface DynamicVisual {
    public static class Context {
    }
}
