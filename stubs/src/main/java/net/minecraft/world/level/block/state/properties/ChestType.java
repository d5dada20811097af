// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.ChestType.
package net.minecraft.world.level.block.state.properties;

public class ChestType {
}
