// Stand-in for Minecraft: net.minecraft.core.Direction.
package net.minecraft.core;

public enum Direction {
    ;
    public enum Axis {
        ;
    }
    public enum AxisDirection {
        ;
    }
    public enum Plane {
        ;
    }
}
