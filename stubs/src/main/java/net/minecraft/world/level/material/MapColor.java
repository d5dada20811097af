// Stand-in for Minecraft: net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

public class MapColor {
    public enum Brightness {
        ;
    }
}
