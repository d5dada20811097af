// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.Coordinates.
package net.minecraft.commands.arguments.coordinates;

public class Coordinates {
}
