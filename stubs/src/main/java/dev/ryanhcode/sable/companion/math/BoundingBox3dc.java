// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3dc, a read-only box in doubles.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    default boolean intersects(BoundingBox3dc o) {
        return this.minX() <= o.maxX() && o.minX() <= this.maxX() && this.minY() <= o.maxY() && o.minY() <= this.maxY()
                && this.minZ() <= o.maxZ() && o.minZ() <= this.maxZ();
    }
}
