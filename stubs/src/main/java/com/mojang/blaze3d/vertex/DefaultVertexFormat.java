// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

/**
 * Each format here holds only a name, unlike Minecraft, where a vertex format lists its vertex
 * elements.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("block");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");
    public static final VertexFormat PARTICLE = new VertexFormat("particle");
}
