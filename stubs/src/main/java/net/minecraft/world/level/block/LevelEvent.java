// Stand-in for Minecraft: net.minecraft.world.level.block.LevelEvent.
package net.minecraft.world.level.block;

public class LevelEvent {
}
