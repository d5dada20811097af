// Stand-in for Minecraft: net.minecraft.world.level.block.SimpleWaterloggedBlock.
package net.minecraft.world.level.block;

/**
 * Empty here. Minecraft's interface has default water pickup and placement methods.
 */
public interface SimpleWaterloggedBlock {
}
