// Stand-in for Flywheel: dev.engine_room.flywheel.api.model.Mesh, the vertices of a model part.
package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.api.vertex.MutableVertexList;
import org.joml.Vector4fc;

public interface Mesh {
    int vertexCount();

    /** Writes the mesh's vertices into the list, from index 0. */
    void write(MutableVertexList vertexList);

    IndexSequence indexSequence();

    int indexCount();

    /** The centre (x, y, z) and radius (w) of a sphere holding every vertex. */
    Vector4fc boundingSphere();
}
