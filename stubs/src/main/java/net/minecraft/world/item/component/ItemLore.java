// Stand-in for Minecraft: net.minecraft.world.item.component.ItemLore.
package net.minecraft.world.item.component;

public class ItemLore {
}
