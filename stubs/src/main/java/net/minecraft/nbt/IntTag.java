// Stand-in for Minecraft: net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

public enum IntTag {
    ;
}
