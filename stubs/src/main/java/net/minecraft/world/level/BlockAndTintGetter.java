// Stand-in for Minecraft: net.minecraft.world.level.BlockAndTintGetter.
package net.minecraft.world.level;

/** Read access to blocks as a renderer sees them. */
public interface BlockAndTintGetter extends BlockGetter {
}
