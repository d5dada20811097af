// Stand-in for Minecraft: net.minecraft.Util.
package net.minecraft;

public class Util {
}
