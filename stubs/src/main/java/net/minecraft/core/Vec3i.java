// Stand-in for Minecraft: net.minecraft.core.Vec3i.
package net.minecraft.core;

public class Vec3i {
}
