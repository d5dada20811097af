// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.pipeline.RenderTarget.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
