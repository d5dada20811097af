/*
 * Rotates a shape modelled facing north into each horizontal facing. byHorizontalFacing splits the
 * shape into boxes, has turn map each box with a quarter-turn coordinate rule, merges the results
 * and freezes them into a map. Coordinates are block units from 0 to 1.
 */
package com.rallarel.loconautics.foundation.math;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Voxel shape helpers for blocks modelled facing north.
 */
public final class VoxelShapes {
    /**
     * No instances; the class only holds static helpers.
     */
    private VoxelShapes() {
    }

    /**
     * The north shape turned to each horizontal facing about the block centre, as seen from
     * above: east is a quarter turn clockwise, south a half turn and west a quarter turn
     * counter-clockwise. A plate against the south face when facing north (z 13..16) lies
     * against the west face when facing east (x 0..3). The map is unmodifiable.
     */
    public static Map<Direction, VoxelShape> byHorizontalFacing(VoxelShape north) {
        // EnumMap keyed by facing; every horizontal facing gets an entry, north included.
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape turned = Shapes.empty();
            // A shape is turned box by box, since only boxes can be mapped directly; their union
            // rebuilds the shape.
            for (AABB box : north.toAabbs()) {
                turned = Shapes.or(turned, Shapes.create(turn(box, facing)));
            }
            // optimize merges the united boxes into fewer, simpler ones before the shape is
            // stored.
            shapes.put(facing, turned.optimize());
        }
        // Map.copyOf makes the result unmodifiable.
        return Map.copyOf(shapes);
    }

    /**
     * One box turned from north to the facing. Quarter turns map the box onto a box, so turning
     * its two corners and re-sorting them is exact.
     */
    private static AABB turn(AABB box, Direction facing) {
        // For a box x 0..1, z 13/16..1, SOUTH gives z 0..3/16, and WEST gives x 13/16..1 with z
        // 0..1.
        return switch (facing) {
            // (x, z) -> (1 - z, x)
            case EAST -> new AABB(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX);
            // (x, z) -> (1 - x, 1 - z)
            case SOUTH -> new AABB(1 - box.maxX, box.minY, 1 - box.maxZ, 1 - box.minX, box.maxY, 1 - box.minZ);
            // (x, z) -> (z, 1 - x)
            case WEST -> new AABB(box.minZ, box.minY, 1 - box.maxX, box.maxZ, box.maxY, 1 - box.minX);
            // North keeps the box as modelled; up and down also fall here but are never passed in
            // by byHorizontalFacing.
            default -> box;
        };
    }
}
