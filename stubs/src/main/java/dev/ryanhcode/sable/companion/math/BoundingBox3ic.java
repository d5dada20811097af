// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3ic, a read-only inclusive block box.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Whether the block at x, y, z is inside (bounds are inclusive). */
    default boolean contains(int x, int y, int z) {
        return x >= this.minX() && x <= this.maxX() && y >= this.minY() && y <= this.maxY() && z >= this.minZ() && z <= this.maxZ();
    }

    /** Number of blocks inside (bounds are inclusive); zero or less when empty. */
    default int volume() {
        if (this.maxX() < this.minX() || this.maxY() < this.minY() || this.maxZ() < this.minZ()) return 0;
        return (this.maxX() - this.minX() + 1) * (this.maxY() - this.minY() + 1) * (this.maxZ() - this.minZ() + 1);
    }
}
