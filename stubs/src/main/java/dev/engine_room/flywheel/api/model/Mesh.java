// Stand-in for Flywheel: dev.engine_room.flywheel.api.model.Mesh, the vertices of a model part.
package dev.engine_room.flywheel.api.model;

public interface Mesh {
}
