// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.MeshData.
package com.mojang.blaze3d.vertex;

/**
 * Holds only the mode, format and count; Minecraft's MeshData owns vertex buffers and must be
 * closed.
 */
public class MeshData {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexCount;

    MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }
}
