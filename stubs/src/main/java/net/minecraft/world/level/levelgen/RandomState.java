// Stand-in for Minecraft: net.minecraft.world.level.levelgen.RandomState.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
