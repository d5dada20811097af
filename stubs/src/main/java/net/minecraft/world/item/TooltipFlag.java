// Stand-in for Minecraft: net.minecraft.world.item.TooltipFlag.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();
}
