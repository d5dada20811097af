// Stand-in for Minecraft: net.minecraft.world.level.BlockAndTintGetter.
package net.minecraft.world.level;

public class BlockAndTintGetter {
}
