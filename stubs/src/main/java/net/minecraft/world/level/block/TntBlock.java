// Stand-in for Minecraft: net.minecraft.world.level.block.TntBlock.
package net.minecraft.world.level.block;

public class TntBlock {
}
