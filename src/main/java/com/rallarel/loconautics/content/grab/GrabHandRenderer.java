package com.rallarel.loconautics.content.grab;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Poses the first-person main arm for grab locomotion, tilted toward the grab
 * anchor, and blends smoothly back to the vanilla pose as the grab ends.
 */
public final class GrabHandRenderer {

    /** Sideways shift of the pivot, toward the body. */
    private static final float SHIFT_X = 0.05f;
    /** Upward shift of the pivot. */
    private static final float SHIFT_Y = 0.15f;

    /** Ceiling on how far the arm turns toward the anchor. */
    private static final float MAX_TURN = (float) Math.toRadians(40.0);

    /** Per-tick blend rate. */
    private static final float FADE_PER_TICK = 0.3f;

    /**
     * The right arm's pivot and its rest direction, in camera space.
     */
    private static final Vector3f TOP = new Vector3f(0.48525f, -0.83147f, -0.52540f);
    private static final Vector3f AXIS = new Vector3f(0.33360f, 0.46985f, -0.81729f);

    /**
     * How far the pivot drops per unit of {@code equippedProgress}.
     */
    private static final float EQUIP_DROP = 0.6f;

    /** 0 = vanilla pose, 1 = fully grabbing. */
    private static float blend;
    private static float prevBlend;

    /** Last anchor we had, held while the blend winds down — it may vanish mid-fade. */
    @Nullable
    private static Vec3 lastAnchor;

    /**
     * The anchor after smoothing.
     */
    @Nullable
    private static Vec3 smoothed;

    /** Per-tick rate the smoothed anchor closes on the live one. */
    private static final double FOLLOW_RATE = 0.6;

    private GrabHandRenderer() {}

    public static void tick() {
        prevBlend = blend;
        boolean grabbing = GrabClientHandler.grabAnchorWorld(1f) != null;
        // The blend moves 0.3 per tick toward the target and is clamped to 0..1. A fresh grab
        // reads 0.3, 0.6, 0.9, then 1.0, so it is fully in after four ticks.
        blend = Mth.clamp(blend + (grabbing ? FADE_PER_TICK : -FADE_PER_TICK), 0f, 1f);
        // The anchors are dropped only once both samples are zero, after the fade has fully
        // finished. The next grab then starts its smoothing fresh instead of sliding from the old
        // anchor.
        if (blend == 0f && prevBlend == 0f) {
            lastAnchor = null;
            smoothed = null;
        }
    }

    /**
     * Applies the grab pose to the main arm, eased in by the blend so a grab
     * does not snap the arm around the instant it starts.
     */
    public static void apply(
            PoseStack ms, HumanoidArm arm, float equippedProgress) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || arm != player.getMainArm()) return; // main arm only

        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float b = Mth.lerp(pt, prevBlend, blend);
        // Smoothstep eases both ends. For example, b = 0.3 gives 0.09 * 2.4 = 0.216, and b = 0.5
        // stays 0.5.
        float eased = b * b * (3f - 2f * b); // smoothstep
        if (eased <= 0f) return;

        // Fall back to the last anchor while the live one is missing.
        Vec3 anchorWorld = GrabClientHandler.grabAnchorWorld(pt);
        if (anchorWorld != null) {
            lastAnchor = anchorWorld;
        } else {
            anchorWorld = lastAnchor;
        }
        if (anchorWorld == null) return;

        if (smoothed == null) {
            smoothed = anchorWorld;
        } else {
            double dtTicks = mc.getTimer().getRealtimeDeltaTicks();
            // Exponential follow that does not depend on frame rate. One tick closes 1 - e^-0.6 ≈
            // 45% of the gap, and half a tick closes about 26%.
            double lerp = 1.0 - Math.exp(-dtTicks * FOLLOW_RATE);
            smoothed = smoothed.lerp(anchorWorld, lerp);
        }
        anchorWorld = smoothed;

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 local = anchorWorld.subtract(camera.getPosition());
        Vector3f target = new Vector3f((float) local.x, (float) local.y, (float) local.z);
        // Turns the world-space offset into camera space, the same space TOP and AXIS are given
        // in.
        camera.rotation().transformInverse(target);

        // Mirror for the left arm: x reflects.
        float s = arm == HumanoidArm.RIGHT ? 1f : -1f;
        // A non-zero equippedProgress lowers the pivot during the equip animation, by 0.6 per
        // unit.
        Vector3f top = new Vector3f(TOP.x * s, TOP.y - EQUIP_DROP * equippedProgress, TOP.z);
        Vector3f axis = new Vector3f(AXIS.x * s, AXIS.y, AXIS.z);

        // Shift the pivot inward and up, relative to this arm's side.
        Vector3f shifted = new Vector3f(top).add(-s * SHIFT_X, SHIFT_Y, 0f);
        Vector3f want = target.sub(shifted, new Vector3f());
        // An anchor sitting on the pivot gives no direction to turn toward, so the vanilla pose is
        // left as is.
        if (want.lengthSquared() < 1e-6f) return;
        want.normalize();

        Quaternionf full = new Quaternionf().rotationTo(axis, want);
        // Rotation angle from the quaternion's w. The clamp keeps acos defined when rounding
        // pushes w just past ±1.
        float a = 2f * (float) Math.acos(Mth.clamp(full.w, -1f, 1f));
        // Measure the shorter way round.
        if (a > Math.PI) a = (float) (2f * Math.PI - a);
        if (a > MAX_TURN) {
            // Slerping from identity by MAX_TURN / a caps the turn. An 80° turn is scaled by one
            // half down to 40°.
            full = new Quaternionf().slerp(full, MAX_TURN / a);
        }

        // The rotation and the pivot shift both scale with eased, so at eased = 0 the arm is
        // exactly vanilla.
        Quaternionf q = new Quaternionf().slerp(full, eased);
        Vector3f offs = top.lerp(shifted, eased, new Vector3f());
        // Translate out, rotate, translate back. This rotates about the pivot, which itself slides
        // from top toward shifted as eased grows.
        ms.translate(offs.x, offs.y, offs.z);
        ms.mulPose(q);
        ms.translate(-top.x, -top.y, -top.z);
    }
}
