/*
 * Wraps a Flywheel mesh and forwards every query to it except write. write lets the wrapped mesh
 * fill the vertex list and then adds du and dv to each vertex's texture coordinates, so one model
 * can show different atlas regions for different wrappers.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import dev.engine_room.flywheel.api.model.IndexSequence;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.vertex.MutableVertexList;

import org.joml.Vector4fc;

/**
 * A mesh that writes another mesh's vertices with every texture coordinate moved by a fixed
 * (du, dv), so one part model can show a different region of the atlas. Geometry, indices and
 * bounds are the wrapped mesh's own.
 */
public final class UvShiftedMesh implements Mesh {

    /**
     * The wrapped mesh stays the source of geometry, indices and bounds.
     */
    private final Mesh mesh;
    private final float du;
    private final float dv;

    public UvShiftedMesh(Mesh mesh, float du, float dv) {
        this.mesh = mesh;
        this.du = du;
        this.dv = dv;
    }

    @Override
    public int vertexCount() {
        return mesh.vertexCount();
    }

    @Override
    public void write(MutableVertexList vertexList) {
        // The shift must come after this write, because it adjusts the coordinates the wrapped
        // mesh has just written.
        mesh.write(vertexList);
        // The wrapped mesh has filled vertices 0..vertexCount-1; each one's uv is moved in place.
        for (int i = 0; i < mesh.vertexCount(); i++) {
            // The shift is additive: a u of 0.25 with du 0.5 becomes 0.75.
            vertexList.u(i, vertexList.u(i) + du);
            vertexList.v(i, vertexList.v(i) + dv);
        }
    }

    @Override
    public IndexSequence indexSequence() {
        return mesh.indexSequence();
    }

    @Override
    public int indexCount() {
        return mesh.indexCount();
    }

    @Override
    public Vector4fc boundingSphere() {
        return mesh.boundingSphere();
    }
}
