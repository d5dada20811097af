// Stand-in for Minecraft: net.minecraft.world.level.levelgen.structure.StructurePiece.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}
