// Stand-in for Minecraft: net.minecraft.util.RandomSource.
package net.minecraft.util;

public interface RandomSource {
}
