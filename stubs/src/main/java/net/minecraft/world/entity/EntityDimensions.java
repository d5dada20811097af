// Stand-in for Minecraft: net.minecraft.world.entity.EntityDimensions.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The width and height of an entity's box. */
public record EntityDimensions(float width, float height) {
    /**
     * Minecraft's version also marks the size as not fixed and sets an eye height; this record
     * keeps neither.
     */
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height);
    }

    /** The box standing on the position, centred on it horizontally. */
    public AABB makeBoundingBox(Vec3 pos) {
        double half = width / 2.0;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + height, pos.z + half);
    }
}
