// Stand-in for Minecraft: net.minecraft.world.level.block.BellBlock.
package net.minecraft.world.level.block;

public class BellBlock {
}
