// Stand-in for Minecraft: net.minecraft.world.phys.shapes.BooleanOp.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    /**
     * Only AND here; Minecraft defines more operators.
     */
    BooleanOp AND = (a, b) -> a && b;

    boolean apply(boolean a, boolean b);
}
