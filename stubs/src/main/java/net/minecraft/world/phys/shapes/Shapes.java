// Stand-in for Minecraft: net.minecraft.world.phys.shapes.Shapes.
package net.minecraft.world.phys.shapes;

public class Shapes {
    public static class DoubleLineConsumer {
    }
}
