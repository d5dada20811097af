// Stand-in for Minecraft: net.minecraft.world.inventory.Slot.
package net.minecraft.world.inventory;

public class Slot {
}
