// Stand-in for Minecraft: net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

public class CompoundTag {
}
