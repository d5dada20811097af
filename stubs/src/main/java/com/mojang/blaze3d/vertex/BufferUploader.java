// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.vertex.BufferUploader.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
