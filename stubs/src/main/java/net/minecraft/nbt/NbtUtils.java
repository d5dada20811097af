// Stand-in for Minecraft: net.minecraft.nbt.NbtUtils.
package net.minecraft.nbt;

public class NbtUtils {
}
