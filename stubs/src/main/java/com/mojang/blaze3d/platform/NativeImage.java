// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

public class NativeImage {
    public static class Format {
    }
}
