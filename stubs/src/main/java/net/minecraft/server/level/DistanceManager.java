// Stand-in for Minecraft: net.minecraft.server.level.DistanceManager.
package net.minecraft.server.level;

public class DistanceManager {
}
