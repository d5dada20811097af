// Stand-in for Minecraft: net.minecraft.util.GsonHelper.
package net.minecraft.util;

public class GsonHelper {
}
