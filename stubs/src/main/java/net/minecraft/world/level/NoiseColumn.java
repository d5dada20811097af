// Stand-in for Minecraft: net.minecraft.world.level.NoiseColumn.
package net.minecraft.world.level;

public class NoiseColumn {
}
