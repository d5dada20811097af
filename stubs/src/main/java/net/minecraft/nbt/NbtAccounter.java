// Stand-in for Minecraft: net.minecraft.nbt.NbtAccounter.
package net.minecraft.nbt;

public class NbtAccounter {
}
