// Stand-in for Minecraft: net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        ;
    }
    public enum Fluid {
        ;
    }
}
