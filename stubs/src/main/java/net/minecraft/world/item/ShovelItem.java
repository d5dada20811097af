// Stand-in for Minecraft: net.minecraft.world.item.ShovelItem.
package net.minecraft.world.item;

public class ShovelItem {
}
