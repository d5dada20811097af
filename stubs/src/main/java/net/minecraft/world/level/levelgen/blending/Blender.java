// Stand-in for Minecraft: net.minecraft.world.level.levelgen.blending.Blender.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
