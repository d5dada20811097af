// Stand-in for Minecraft: net.minecraft.world.level.block.BubbleColumnBlock.
package net.minecraft.world.level.block;

public class BubbleColumnBlock {
}
