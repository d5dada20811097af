// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.Vec3Argument.
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}
