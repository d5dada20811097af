// Stand-in for Minecraft: net.minecraft.server.level.WorldGenRegion.
package net.minecraft.server.level;

public class WorldGenRegion {
}
