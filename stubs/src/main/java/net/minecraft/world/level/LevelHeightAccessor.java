// Stand-in for Minecraft: net.minecraft.world.level.LevelHeightAccessor.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
