// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

/** The layout of one vertex; only its name is kept. */
public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES,
        QUADS
    }
}
