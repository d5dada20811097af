// Stand-in for Minecraft: net.minecraft.world.Containers.
package net.minecraft.world;

public class Containers {
}
