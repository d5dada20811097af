// Stand-in for Minecraft: net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
}
