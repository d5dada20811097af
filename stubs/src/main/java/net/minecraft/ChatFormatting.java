// Stand-in for Minecraft: net.minecraft.ChatFormatting.
package net.minecraft;

public enum ChatFormatting {
    ;
}
