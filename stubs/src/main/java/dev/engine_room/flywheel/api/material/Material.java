// Stand-in for Flywheel: dev.engine_room.flywheel.api.material.Material, how a mesh is drawn.
package dev.engine_room.flywheel.api.material;

public interface Material {
    Transparency transparency();
}
