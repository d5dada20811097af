/*
 * Pose-stack helpers for drawing hoses. segment draws a stretched middle piece with an optional
 * knot at its start. knot draws a scaled knot model centred on a point. The connector and nozzle
 * variants work out an orientation and offset, then call knot. Each method pushes and pops the
 * pose, so the caller's stack is left as it was. Models are centred by translating by -0.5 in
 * model space.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.common.strand.StrandRenderer;
import com.rallarel.loconautics.content.hose.HoseNozzleKnot;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class HoseDraw {

    /**
     * The distance a connector knot is pushed out from its attach point along the outward
     * direction.
     */
    private static final double CONNECTOR_PUSH = 0.0625;

    private HoseDraw() {
    }

    public static void segment(PoseStack ps, VertexConsumer vb, SuperByteBuffer middle,
        @Nullable SuperByteBuffer knot, Quaternionf orient, double x, double y,
        double z, double length, float girth, int light) {
        ps.pushPose();
        ps.translate(x, y, z);
        ps.mulPose(orient);
        if (knot != null) {
            // The knot is drawn before the scale is applied, so it keeps full size while the
            // middle piece is stretched.
            ps.pushPose();
            ps.translate(-0.5, -0.5, -0.5);
            knot.light(light).renderInto(ps, vb);
            ps.popPose();
        }
        // Only the middle piece is scaled: girth on X and Z, length on Y. Once orient turns Y onto
        // the segment direction, the piece spans the segment. The -0.5 shift is applied on X and Z
        // only, so the base stays on the start point.
        ps.scale(girth, (float) length, girth);
        ps.translate(-0.5, 0, -0.5);
        middle.light(light).renderInto(ps, vb);
        ps.popPose();
    }

    public static void knot(PoseStack ps, VertexConsumer vb, SuperByteBuffer knot, Quaternionf orient,
        double x, double y, double z, float scale, int light) {
        ps.pushPose();
        ps.translate(x, y, z);
        ps.mulPose(orient);
        ps.scale(scale, scale, scale);
        ps.translate(-0.5, -0.5, -0.5);
        knot.light(light).renderInto(ps, vb);
        ps.popPose();
    }

    public static void connectorKnot(PoseStack ps, VertexConsumer vb, SuperByteBuffer knot, Vec3 attach,
        Vec3 outward, int light) {
        Vec3 dir = outward.normalize();
        Quaternionf along;
        // A direction almost straight down is given a fixed half turn about X instead of going
        // through rotationTo.
        if (dir.y < -0.9999)
            along = new Quaternionf().rotationX(Mth.PI);
        else
            along = StrandRenderer.rotationTo(new Vector3d(0, 1, 0), new Vector3d(dir.x, dir.y, dir.z));
        // Example: attach at (0,0,0) with outward (0,0,2) normalizes to (0,0,1), so the knot is
        // centred at (0,0,0.0625).
        Vec3 at = attach.add(dir.scale(CONNECTOR_PUSH));
        knot(ps, vb, knot, along, at.x, at.y, at.z, 1.06f, light);
    }

    public static void nozzleKnotAtEnd(PoseStack ps, VertexConsumer vb, SuperByteBuffer knot,
        Quaternionf lastOrient, double x, double y, double z, int light) {
        // The knot at the hose's end uses the orientation returned by HoseNozzleKnot.atNozzle and
        // is shifted by that orientation's backOff; the start knot uses the first orientation
        // directly.
        Quaternionf flipped = HoseNozzleKnot.atNozzle(lastOrient);
        Vector3f back = HoseNozzleKnot.backOff(flipped);
        knot(ps, vb, knot, flipped, x + back.x, y + back.y, z + back.z, 1.06f, light);
    }

    public static void nozzleKnotAtStart(PoseStack ps, VertexConsumer vb, SuperByteBuffer knot,
        Quaternionf firstOrient, double x, double y, double z, int light) {
        Vector3f back = HoseNozzleKnot.backOff(firstOrient);
        knot(ps, vb, knot, firstOrient, x + back.x, y + back.y, z + back.z, 1.06f, light);
    }
}
