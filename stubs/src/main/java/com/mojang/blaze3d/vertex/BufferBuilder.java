// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
