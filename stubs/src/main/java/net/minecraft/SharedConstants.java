// Stand-in for Minecraft: net.minecraft.SharedConstants.
package net.minecraft;

public class SharedConstants {
}
