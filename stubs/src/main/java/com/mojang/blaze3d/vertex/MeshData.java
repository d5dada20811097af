// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.MeshData.
package com.mojang.blaze3d.vertex;

public class MeshData {
}
