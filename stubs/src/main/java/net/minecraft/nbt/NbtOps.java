// Stand-in for Minecraft: net.minecraft.nbt.NbtOps.
package net.minecraft.nbt;

public class NbtOps {
}
