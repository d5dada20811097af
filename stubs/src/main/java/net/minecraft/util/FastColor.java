// Stand-in for Minecraft: net.minecraft.util.FastColor.
package net.minecraft.util;

public class FastColor {
}
