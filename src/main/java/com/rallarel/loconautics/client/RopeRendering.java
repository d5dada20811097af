/*
 * Gives the rope-like renderers one way to line a straight model piece up between two points, and
 * an outline for a whole rope. orientSegment works out a segment's length and the rotation that
 * turns +Y along it. renderHitbox calls it for each pair of consecutive points, builds the corners
 * of a square box in the segment's own space, rotates and shifts them into place, and sends twelve
 * edges per box through line. The pose stack passed in is only read, never pushed or popped.
 */
package com.rallarel.loconautics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Segment math and the hitbox outline shared by the rope-like renderers (hoses, strands). */
@OnlyIn(Dist.CLIENT)
public final class RopeRendering {

    /** Below this length a segment has no direction; its orientation is left as the identity. */
    private static final double MIN_LENGTH = 1.0E-5;

    private RopeRendering() {}

    /**
     * Sets {@code out} to the rotation that turns model +Y onto the direction from {@code from} to {@code to}.
     *
     * @return the segment's length
     */
    public static double orientSegment(Quaternionf out, Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        // Example: from (0,0,0) to (0,3,4) gives length 5 and direction (0, 0.6, 0.8), which is
        // what +Y is rotated onto.
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The tiny length is still returned, so callers can tell the segment apart and skip it, as
        // renderHitbox does.
        if (length < MIN_LENGTH) {
            out.identity();
            return length;
        }
        // rotationTo also handles the straight-down case, where +Y and the direction are opposite.
        out.rotationTo(0f, 1f, 0f, (float) (dx / length), (float) (dy / length), (float) (dz / length));
        return length;
    }

    /**
     * Outlines the polyline through {@code points} as a chain of square boxes, one per segment, each
     * {@code halfWidth} out from the segment's axis on every side. The pose stack is taken to sit at {@code origin},
     * so each point is drawn relative to that block; lines are the translucent black of block outlines.
     */
    public static void renderHitbox(PoseStack ms, MultiBufferSource buffer, List<Vec3> points, BlockPos origin,
            float halfWidth) {
        VertexConsumer lines = buffer.getBuffer(RenderType.lines());
        Quaternionf orient = new Quaternionf();
        Vector3f[] start = new Vector3f[4];
        Vector3f[] end = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            start[i] = new Vector3f();
            end[i] = new Vector3f();
        }
        // A list of zero or one point has no segment, so nothing is drawn.
        for (int i = 0; i < points.size() - 1; i++) {
            Vec3 from = points.get(i);
            double length = orientSegment(orient, from, points.get(i + 1));
            if (length < MIN_LENGTH) continue;

            // The segment's start relative to origin; the corners below are shifted by it after
            // they are rotated.
            float x = (float) (from.x - origin.getX());
            float y = (float) (from.y - origin.getY());
            float z = (float) (from.z - origin.getZ());
            for (int c = 0; c < 4; c++) {
                // Corners go round the square in order: (-,-), (-,+), (+,+), (+,-) in the segment's X/Z.
                float cx = c < 2 ? -halfWidth : halfWidth;
                float cz = c == 0 || c == 3 ? -halfWidth : halfWidth;
                // Start corners lie in the plane through the segment's start, end corners one
                // segment length further along the rotated +Y, so each box runs exactly from one
                // point to the next.
                orient.transform(start[c].set(cx, 0f, cz)).add(x, y, z);
                orient.transform(end[c].set(cx, (float) length, cz)).add(x, y, z);
            }
            // Each box gets twelve edges: four running along the segment and four round each end
            // square.
            for (int c = 0; c < 4; c++) {
                int next = (c + 1) % 4;
                line(ms, lines, start[c], end[c]);
                line(ms, lines, start[c], start[next]);
                line(ms, lines, end[c], end[next]);
            }
        }
    }

    private static void line(PoseStack ms, VertexConsumer lines, Vector3f a, Vector3f b) {
        // Each vertex is transformed by the pose stack's current matrix as it is added.
        Matrix4f pose = ms.last().pose();
        // The lines render type needs each line's direction as its normal.
        Vector3f dir = new Vector3f(b).sub(a).normalize();
        lines.addVertex(pose, a.x, a.y, a.z).setColor(0f, 0f, 0f, 0.4f).setNormal(ms.last(), dir.x, dir.y, dir.z);
        lines.addVertex(pose, b.x, b.y, b.z).setColor(0f, 0f, 0f, 0.4f).setNormal(ms.last(), dir.x, dir.y, dir.z);
    }
}
