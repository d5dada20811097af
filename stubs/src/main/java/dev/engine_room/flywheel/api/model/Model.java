// Stand-in for Flywheel: dev.engine_room.flywheel.api.model.Model, a list of meshes with their materials.
package dev.engine_room.flywheel.api.model;

import java.util.List;

import dev.engine_room.flywheel.api.material.Material;

public interface Model {
    List<ConfiguredMesh> meshes();

    record ConfiguredMesh(Material material, Mesh mesh) {
    }
}
