// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.Tesselator.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    /**
     * Each call makes a builder of its own; Minecraft's Tesselator backs every builder with one
     * shared byte buffer.
     */
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(mode, format);
    }
}
