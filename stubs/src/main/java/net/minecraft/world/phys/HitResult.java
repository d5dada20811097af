// Stand-in for Minecraft: net.minecraft.world.phys.HitResult.
package net.minecraft.world.phys;

/**
 * Minecraft's distanceTo(Entity) is absent here.
 */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
