// Stand-in for Minecraft: net.minecraft.world.level.levelgen.structure.StructureType.
package net.minecraft.world.level.levelgen.structure;

public class StructureType<T> {
}
