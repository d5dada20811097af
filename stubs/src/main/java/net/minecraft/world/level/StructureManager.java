// Stand-in for Minecraft: net.minecraft.world.level.StructureManager.
package net.minecraft.world.level;

public class StructureManager {
}
