// Stand-in for Minecraft: net.minecraft.world.level.block.IceBlock.
package net.minecraft.world.level.block;

public class IceBlock {
}
