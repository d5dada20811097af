// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.DoubleBlockHalf.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
}
