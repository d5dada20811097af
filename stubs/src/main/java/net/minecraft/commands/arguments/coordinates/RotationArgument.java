// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.RotationArgument.
package net.minecraft.commands.arguments.coordinates;

public class RotationArgument {
}
