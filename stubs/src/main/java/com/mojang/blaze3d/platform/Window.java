// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

public class Window {
}
