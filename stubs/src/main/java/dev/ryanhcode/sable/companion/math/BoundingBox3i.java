// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3i, an inclusive block box.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

public class BoundingBox3i implements BoundingBox3ic {
    private int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public BoundingBox3i(BoundingBox3ic other) {
        this(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    @Override public int minX() { return this.minX; }
    @Override public int minY() { return this.minY; }
    @Override public int minZ() { return this.minZ; }
    @Override public int maxX() { return this.maxX; }
    @Override public int maxY() { return this.maxY; }
    @Override public int maxZ() { return this.maxZ; }

    /** The box covering every block, so the max corner is one past the last block. */
    public AABB toAABB() {
        return new AABB(this.minX, this.minY, this.minZ, this.maxX + 1, this.maxY + 1, this.maxZ + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox3ic b && b.minX() == this.minX && b.minY() == this.minY && b.minZ() == this.minZ
                && b.maxX() == this.maxX && b.maxY() == this.maxY && b.maxZ() == this.maxZ;
    }

    @Override
    public int hashCode() {
        return ((((this.minX * 31 + this.minY) * 31 + this.minZ) * 31 + this.maxX) * 31 + this.maxY) * 31 + this.maxZ;
    }

    @Override
    public String toString() {
        return "BoundingBox3i[" + this.minX + ", " + this.minY + ", " + this.minZ + " -> " + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
