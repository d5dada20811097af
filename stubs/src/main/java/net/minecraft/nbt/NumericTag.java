// Stand-in for Minecraft: net.minecraft.nbt.NumericTag.
package net.minecraft.nbt;

public class NumericTag {
}
