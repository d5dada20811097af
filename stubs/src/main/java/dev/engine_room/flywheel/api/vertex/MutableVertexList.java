// Stand-in for Flywheel: dev.engine_room.flywheel.api.vertex.MutableVertexList, vertices a mesh writes into, read and changed by index.
package dev.engine_room.flywheel.api.vertex;

public interface MutableVertexList {
    float u(int index);

    float v(int index);

    void u(int index, float u);

    void v(int index, float v);
}
