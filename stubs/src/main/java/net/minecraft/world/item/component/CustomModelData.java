// Stand-in for Minecraft: net.minecraft.world.item.component.CustomModelData.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
}
