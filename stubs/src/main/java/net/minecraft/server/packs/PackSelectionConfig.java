// Stand-in for Minecraft: net.minecraft.server.packs.PackSelectionConfig.
package net.minecraft.server.packs;

public class PackSelectionConfig {
}
