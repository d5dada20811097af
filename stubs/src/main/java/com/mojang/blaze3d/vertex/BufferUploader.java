// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.BufferUploader.
package com.mojang.blaze3d.vertex;

/** There is no GPU: a draw is dropped. */
public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
    }
}
