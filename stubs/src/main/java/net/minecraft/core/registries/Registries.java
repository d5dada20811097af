// Stand-in for Minecraft: net.minecraft.core.registries.Registries.
package net.minecraft.core.registries;

public class Registries {
}
