// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

/** Counts the vertices it is given; their attributes are dropped. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    /** Returns null when no vertex was written. */
    public MeshData build() {
        // Vertices can still be added after build here, while Minecraft's builder throws once
        // built.
        return vertices == 0 ? null : new MeshData(mode, format, vertices);
    }
}
