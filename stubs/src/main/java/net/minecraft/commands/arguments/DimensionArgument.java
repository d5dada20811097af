// Stand-in for Minecraft: net.minecraft.commands.arguments.DimensionArgument.
package net.minecraft.commands.arguments;

public class DimensionArgument {
}
