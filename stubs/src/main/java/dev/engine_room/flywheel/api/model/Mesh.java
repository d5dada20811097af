// Stand-in for Flywheel: dev.engine_room.flywheel.api.model.Mesh.
package dev.engine_room.flywheel.api.model;

public class Mesh {
}
