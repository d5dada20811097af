// Stand-in for Flywheel: dev.engine_room.flywheel.api.model.Model.
package dev.engine_room.flywheel.api.model;

public interface Model {
    public static class ConfiguredMesh {
    }
}
