// Stand-in for Minecraft: net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock.
package net.minecraft.world.level.block;

public class FaceAttachedHorizontalDirectionalBlock {
}
