// Stand-in for Minecraft: net.minecraft.world.level.block.AbstractFurnaceBlock.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock {
}
