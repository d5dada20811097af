// Stand-in for Minecraft: net.minecraft.world.level.levelgen.blending.Blender.
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; the plain world has nothing to blend. */
public class Blender {
    /**
     * There is no empty() accessor for this, unlike Minecraft's Blender.
     */
    private static final Blender EMPTY = new Blender();
}
