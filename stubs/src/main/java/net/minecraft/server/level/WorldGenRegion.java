// Stand-in for Minecraft: net.minecraft.server.level.WorldGenRegion, the area a chunk generator writes into (only passed through here).
package net.minecraft.server.level;

/**
 * Holds no chunks, unlike Minecraft's.
 */
public class WorldGenRegion {
}
