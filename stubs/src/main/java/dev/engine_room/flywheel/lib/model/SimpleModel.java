// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.SimpleModel, a model made of the meshes it is given.
package dev.engine_room.flywheel.lib.model;

import java.util.List;

import dev.engine_room.flywheel.api.model.Model;

public class SimpleModel implements Model {
    private final List<ConfiguredMesh> meshes;

    public SimpleModel(List<ConfiguredMesh> meshes) {
        this.meshes = List.copyOf(meshes);
    }

    @Override
    public List<ConfiguredMesh> meshes() {
        return meshes;
    }
}
