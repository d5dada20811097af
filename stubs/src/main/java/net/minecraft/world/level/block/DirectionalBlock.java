// Stand-in for Minecraft: net.minecraft.world.level.block.DirectionalBlock.
package net.minecraft.world.level.block;

public class DirectionalBlock {
}
