// Stand-in for Minecraft: net.minecraft.commands.arguments.GameProfileArgument.
package net.minecraft.commands.arguments;

public class GameProfileArgument {
}
