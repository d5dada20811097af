// Stand-in for Minecraft: net.minecraft.world.item.DyeItem.
package net.minecraft.world.item;

public class DyeItem {
}
