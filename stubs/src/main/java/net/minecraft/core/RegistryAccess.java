// Stand-in for Minecraft: net.minecraft.core.RegistryAccess.
package net.minecraft.core;

public class RegistryAccess {
}
