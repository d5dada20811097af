// Stand-in for Minecraft: net.minecraft.world.level.WorldGenLevel.
package net.minecraft.world.level;

/** The view of a level that world generation writes through. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
