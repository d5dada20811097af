// Stand-in for Catnip: net.createmod.catnip.math.Pointing, the way a ponder hand points.
package net.createmod.catnip.math;

public enum Pointing {
    UP, LEFT, DOWN, RIGHT
}
