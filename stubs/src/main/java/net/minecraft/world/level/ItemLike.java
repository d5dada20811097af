// Stand-in for Minecraft: net.minecraft.world.level.ItemLike.
package net.minecraft.world.level;

public interface ItemLike {
}
