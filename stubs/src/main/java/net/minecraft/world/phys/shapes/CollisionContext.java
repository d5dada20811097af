// Stand-in for Minecraft: net.minecraft.world.phys.shapes.CollisionContext.
package net.minecraft.world.phys.shapes;

/**
 * Declares none of Minecraft's context queries.
 */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
