// Stand-in for Minecraft: net.minecraft.world.item.CreativeModeTab.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class ItemDisplayParameters {
    }
}
