// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public enum Type {
        ;
    }
}
