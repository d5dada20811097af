// Stand-in for Minecraft: net.minecraft.world.Container.
package net.minecraft.world;

public interface Container {
}
