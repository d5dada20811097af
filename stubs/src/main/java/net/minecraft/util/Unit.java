// Stand-in for Minecraft: net.minecraft.util.Unit.
package net.minecraft.util;

public class Unit {
}
