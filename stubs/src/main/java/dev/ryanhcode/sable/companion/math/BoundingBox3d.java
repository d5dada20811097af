// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3d, a box in doubles.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class BoundingBox3d implements BoundingBox3dc {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /** The unit box of one block. */
    public BoundingBox3d(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public BoundingBox3d(AABB box) {
        this(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    @Override public double minX() { return this.minX; }
    @Override public double minY() { return this.minY; }
    @Override public double minZ() { return this.minZ; }
    @Override public double maxX() { return this.maxX; }
    @Override public double maxY() { return this.maxY; }
    @Override public double maxZ() { return this.maxZ; }

    @Override
    public String toString() {
        return "BoundingBox3d[" + this.minX + ", " + this.minY + ", " + this.minZ + " -> " + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
