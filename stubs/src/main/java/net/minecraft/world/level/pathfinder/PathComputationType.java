// Stand-in for Minecraft: net.minecraft.world.level.pathfinder.PathComputationType.
package net.minecraft.world.level.pathfinder;

/** The kind of mob asking whether it may path through a block. */
public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
