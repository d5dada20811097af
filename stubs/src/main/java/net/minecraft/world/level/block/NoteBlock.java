// Stand-in for Minecraft: net.minecraft.world.level.block.NoteBlock.
package net.minecraft.world.level.block;

public class NoteBlock {
}
