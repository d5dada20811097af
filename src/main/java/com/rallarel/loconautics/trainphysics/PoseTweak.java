package com.rallarel.loconautics.trainphysics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Rotation and offset adjustment applied on top of a sub-level's pose.
 *
 * Yaw turns about world +Y, roll about the forward axis (+X unless another is
 * given) and pitch about the up x forward axis. The offset is in block-local
 * coordinates, rotated by the tweaked orientation.
 *
 * Every component keeps a current value and a target; {@link #advance()}
 * moves the current value a fixed fraction of the remaining distance toward
 * the target, so adjustments ease in over several steps.
 *
 * Setters clamp their input and map NaN to a default.
 */
public final class PoseTweak {
    /**
     * At 0.2 each advance covers a fifth of the remaining gap, so ten steps cover about 89% (1 -
     * 0.8^10).
     */
    private static final double DEFAULT_LERP_SPEED = 0.2;
    /**
     * Without this snap, easing would only approach a target and exact-equality checks in
     * isSettled would never pass.
     */
    private static final double SNAP_DISTANCE = 0.0001;

    /** Roll/pitch/yaw limit, in degrees. */
    public static final double MAX_ANGLE = 360.0;

    /** Offset limit per axis, in blocks. */
    public static final double MAX_OFFSET = 32.0;

    private double roll;
    private double pitch;
    private double yaw;
    private double x;
    private double y;
    private double z;

    private double targetRoll;
    private double targetPitch;
    private double targetYaw;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double lerpSpeed = DEFAULT_LERP_SPEED;

    public double roll() { return roll; }
    public double pitch() { return pitch; }
    public double yaw() { return yaw; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    public double targetRoll() { return targetRoll; }
    public double targetPitch() { return targetPitch; }
    public double targetYaw() { return targetYaw; }
    public double targetX() { return targetX; }
    public double targetY() { return targetY; }
    public double targetZ() { return targetZ; }
    public double lerpSpeed() { return lerpSpeed; }

    public void setLerpSpeed(double lerpSpeed) {
        // Clamped to [0, 1]. 0 freezes easing until snap(), and 1 reaches the target in one
        // advance.
        this.lerpSpeed = Double.isNaN(lerpSpeed) ? DEFAULT_LERP_SPEED : Math.max(0.0, Math.min(1.0, lerpSpeed));
    }

    public void setRoll(double roll) { this.targetRoll = clampAngle(roll); }
    public void setPitch(double pitch) { this.targetPitch = clampAngle(pitch); }
    public void setYaw(double yaw) { this.targetYaw = clampAngle(yaw); }

    public void setOffset(double x, double y, double z) {
        this.targetX = clampOffset(x);
        this.targetY = clampOffset(y);
        this.targetZ = clampOffset(z);
    }

    public static double clampAngle(double value) {
        // Clamps rather than wraps, so 400 becomes 360, not 40. NaN becomes 0.
        return Double.isNaN(value) ? 0.0 : Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, value));
    }

    public static double clampOffset(double value) {
        return Double.isNaN(value) ? 0.0 : Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value));
    }

    /** Zero the targets. Eases back out; call snap() afterwards for an instant clear. */
    public void reset() {
        setRoll(0);
        setPitch(0);
        setYaw(0);
        setOffset(0, 0, 0);
    }

    /**
     * Move each current component one step toward its target. A component
     * that ends up closer than SNAP_DISTANCE lands on the target exactly.
     */
    public void advance() {
        roll = step(roll, targetRoll);
        pitch = step(pitch, targetPitch);
        yaw = step(yaw, targetYaw);
        x = step(x, targetX);
        y = step(y, targetY);
        z = step(z, targetZ);
    }

    private double step(double current, double target) {
        // From 0 toward 10 at speed 0.2 this gives 2, then 3.6, then 4.88.
        double next = current + (target - current) * lerpSpeed;
        return Math.abs(target - next) < SNAP_DISTANCE ? target : next;
    }

    /** True once the current components have reached their targets. */
    public boolean isSettled() {
        // Exact comparison is sound only because step() lands on the target once within
        // SNAP_DISTANCE.
        return roll == targetRoll && pitch == targetPitch && yaw == targetYaw
            && x == targetX && y == targetY && z == targetZ;
    }

    /** Jump current components to their targets without easing. */
    public void snap() {
        this.roll = targetRoll;
        this.pitch = targetPitch;
        this.yaw = targetYaw;
        this.x = targetX;
        this.y = targetY;
        this.z = targetZ;
    }

    /**
     * Tests current values, not targets, so freshly set targets count as zero until advance() or
     * snap() moves them.
     */
    public boolean isZero() {
        return roll == 0.0 && pitch == 0.0 && yaw == 0.0
            && x == 0.0 && y == 0.0 && z == 0.0;
    }

    /**
     * The tweak's rotation: yaw about +Y, pitch about the lateral axis
     * (up x forward) and roll about the forward axis. A missing or
     * near-zero forward falls back to +X.
     */
    public Quaterniond local(Vector3d referenceForward) {
        // With no angle this skips building axes and returns the identity, even for a degenerate
        // forward.
        if (roll == 0.0 && pitch == 0.0 && yaw == 0.0) {
            return new Quaterniond();
        }
        Vector3d forward = (referenceForward == null || referenceForward.lengthSquared() < 1.0E-9)
            ? new Vector3d(1.0, 0.0, 0.0)
            : new Vector3d(referenceForward).normalize();
        // Up x forward is zero when forward is vertical, which the check below catches.
        Vector3d lateral = new Vector3d(0.0, 1.0, 0.0).cross(forward); // Up x Forward
        if (lateral.lengthSquared() < 1.0E-9) {
            // Forward is vertical — fall back to +Z so the pitch axis stays
            // well defined.
            lateral = new Vector3d(0.0, 0.0, 1.0);
        }
        lateral.normalize();

        // JOML's rotateAxis post-multiplies, giving q = yaw * pitch * roll. A vector is rolled
        // first, then pitched, then yawed, about fixed axes. Rotations do not commute, so
        // reordering these calls changes the pose.
        Quaterniond q = new Quaterniond()
            .rotateAxis(Math.toRadians(yaw), 0.0, 1.0, 0.0);
        q.rotateAxis(Math.toRadians(pitch), lateral.x, lateral.y, lateral.z);
        q.rotateAxis(Math.toRadians(roll), forward.x, forward.y, forward.z);
        return q.normalize();
    }

    /** Current block offset. */
    public Vector3d offset() {
        return new Vector3d(x, y, z);
    }

    /** Center of the plot's center block, in sub-level coordinates. */
    public static Vector3d anchorCenter(ServerSubLevel subLevel) {
        BlockPos anchor = subLevel.getPlot().getCenterBlock();
        // X and Z are centered on the block, while Y stays at the block's base.
        return new Vector3d(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
    }

    /**
     * The pose after the tweak: the orientation is turned by the tweak about
     * the anchor center, and the offset is added in the tweaked local frame.
     * Returns copies of {@code pos} and {@code q} when there is no tweak.
     */
    public static Applied apply(ServerSubLevel subLevel, Vector3d pos, Quaterniond q,
                                Vector3d referenceForward, PoseTweak tweak) {
        if (tweak == null || tweak.isZero()) {
            return new Applied(new Vector3d(pos), new Quaterniond(q));
        }
        // Right-multiplying applies the tweak in the sub-level's local frame before the existing
        // orientation.
        Quaterniond out = new Quaterniond(q).mul(tweak.local(referenceForward)).normalize();
        Vector3d anchor = anchorCenter(subLevel);
        Vector3d rp = new Vector3d(subLevel.logicalPose().rotationPoint());
        // Vector from the anchor center to the rotation point, in sub-level coordinates.
        Vector3d armLocal = new Vector3d(rp).sub(anchor);
        // World position of the anchor under the untweaked pose; the rotation pivots there.
        Vector3d armWorld = q.transform(new Vector3d(armLocal).negate()).add(pos);
        // The offset is block-local, rotated by the tweaked orientation.
        Vector3d posOut = out.transform(new Vector3d(armLocal).add(tweak.offset())).add(armWorld);
        return new Applied(posOut, out);
    }

    /**
     * The local-frame correction that undoes the tweak for a point at
     * {@code subLevelPos}, taken about the anchor center. Returns a zero
     * vector when there is no tweak.
     */
    public static Vector3d counter(ServerSubLevel subLevel, Vector3d subLevelPos,
                                   Vector3d referenceForward, PoseTweak tweak) {
        if (tweak == null || tweak.isZero()) {
            return new Vector3d();
        }
        Vector3d armLocal = new Vector3d(subLevelPos).sub(anchorCenter(subLevel));
        // Inverse rotation of the arm minus the arm gives the rotational shift to cancel. The
        // offset is subtracted on top.
        return tweak.local(referenceForward).transformInverse(new Vector3d(armLocal))
            .sub(armLocal)
            .sub(tweak.offset());
    }

    /** Tweaked position and orientation. */
    public record Applied(Vector3d position, Quaterniond orientation) {}

    /** Only the targets and the lerp speed are saved. */
    public void save(CompoundTag tag) {
        // Current values are not stored; load() snaps them to the targets.
        CompoundTag nested = new CompoundTag();
        nested.putDouble("Roll", targetRoll);
        nested.putDouble("Pitch", targetPitch);
        nested.putDouble("Yaw", targetYaw);
        nested.putDouble("X", targetX);
        nested.putDouble("Y", targetY);
        nested.putDouble("Z", targetZ);
        nested.putDouble("LerpSpeed", lerpSpeed);
        tag.put("PoseTweak", nested);
    }

    public void load(CompoundTag tag) {
        if (!tag.contains("PoseTweak")) {
            // With no saved tweak, the targets and the current values are both cleared, with no
            // easing.
            reset();
            snap();
            return;
        }
        CompoundTag nested = tag.getCompound("PoseTweak");
        // The targets are read as stored, and a missing key reads as 0.
        this.targetRoll = nested.getDouble("Roll");
        this.targetPitch = nested.getDouble("Pitch");
        this.targetYaw = nested.getDouble("Yaw");
        this.targetX = nested.getDouble("X");
        this.targetY = nested.getDouble("Y");
        this.targetZ = nested.getDouble("Z");
        // Tags without the field get the default speed.
        setLerpSpeed(nested.contains("LerpSpeed") ? nested.getDouble("LerpSpeed") : DEFAULT_LERP_SPEED);
        // The loaded pose is applied at once instead of easing in from zero.
        snap();
    }

    @Override
    public String toString() {
        // Reports targets, not current values, so it can differ from the pose while easing.
        return String.format("roll %.2f, pitch %.2f, yaw %.2f, offset (%.3f, %.3f, %.3f), lerp %.2f",
            targetRoll, targetPitch, targetYaw, targetX, targetY, targetZ, lerpSpeed);
    }
}
