package com.rallarel.loconautics.content.boiler.slant;

import com.rallarel.loconautics.foundation.math.TiltedShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shapes for slanted blocks: the upright shape mapped through one rotation (see
 * {@link SlantFrame}).
 */
public final class SlantShapes {

    /** Default height the shape's vertical middle is moved to before tilting. */
    public static final double FIRST_BASE = 0.5;
    /**
     * About 0.2071. FIRST_REACH is about 1.1213, and NEXT_REACH is about 1.4142.
     */
    public static final double NEXT_BASE = Math.sqrt(0.5) - 0.5;
    public static final double FIRST_REACH = Math.sqrt(2.0) * 1.5 - 0.5 - 0.5;
    public static final double NEXT_REACH = Math.sqrt(2.0);

    private SlantShapes() {}

    public static VoxelShape tilt(VoxelShape flat, SlantSide side) {
        // A base of 0.5 with reach 1 leaves y unchanged: 0.5 + (y - 0.5) * 1 = y.
        return tilt(flat, side, FIRST_BASE, 1);
    }

    /**
     * Stretches the flat shape vertically about its middle, moves it to {@code base}, and maps it
     * through the side's frame. Unslanted sides and empty shapes come back unchanged.
     *
     * @param base where the shape's vertical middle is moved to
     * @param reach vertical scale applied around the middle
     */
    public static VoxelShape tilt(VoxelShape flat, SlantSide side, double base, double reach) {
        // NONE has no lean, so it must return before a frame is built from it.
        if (!side.isSlanted() || flat.isEmpty()) {
            return flat;
        }

        SlantFrame frame = SlantFrame.of(side);
        List<AABB> boxes = flat.toAabbs().stream()
            .map(box -> along(box, base, reach))
            .toList();
        return TiltedShape.of(Shapes.empty(), boxes, frame::toMount, frame::toPart,
            outline(along(flat.bounds(), base, reach), frame));
    }

    /**
     * Worked example with base 0.5 and reach 2: minY 0.25 becomes 0.5 + (-0.25) * 2 = 0.0.
     */
    private static AABB along(AABB box, double base, double reach) {
        return new AABB(
            box.minX, base + (box.minY - 0.5) * reach, box.minZ,
            box.maxX, base + (box.maxY - 0.5) * reach, box.maxZ);
    }

    /** The mapped box's twelve edges as segments. */
    private static List<Vec3[]> outline(AABB box, SlantFrame frame) {
        // Bits 1, 2 and 4 of the index choose max over min on x, y and z respectively.
        Vec3[] corner = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            corner[i] = frame.toMount(new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ));
        }
        List<Vec3[]> edges = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit <= 4; bit <<= 1) {
                // Each edge is added once, from its lower corner: 8 corners times 3 axes, halved,
                // gives 12.
                if ((i & bit) == 0) {
                    edges.add(new Vec3[] { corner[i], corner[i | bit] });
                }
            }
        }
        return edges;
    }
}
