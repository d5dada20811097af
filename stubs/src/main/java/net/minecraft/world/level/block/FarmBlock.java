// Stand-in for Minecraft: net.minecraft.world.level.block.FarmBlock.
package net.minecraft.world.level.block;

public class FarmBlock {
}
