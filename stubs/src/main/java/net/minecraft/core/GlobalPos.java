// Stand-in for Minecraft: net.minecraft.core.GlobalPos.
package net.minecraft.core;

public class GlobalPos {
}
