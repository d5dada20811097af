package com.rallarel.loconautics.mixin.client.conductor;

import com.rallarel.loconautics.client.ConductorHats;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns the conductor's head toward the burner's own travel.
 *
 * <p>While a hatted burner rides a moving sub-level and has no valid block above, the
 * head is turned toward the burner's smoothed velocity, taken from its sub-level
 * origin, instead of running {@code tickAnimation}.</p>
 */
@Mixin(BlazeBurnerBlockEntity.class)
public abstract class BlazeConductorHeadMixin {

    @Shadow(remap = false) protected LerpedFloat headAngle;
    @Shadow(remap = false) public LerpedFloat headAnimation;
    @Shadow(remap = false) public boolean hat;

    @Shadow(remap = false)
    public abstract boolean isValidBlockAbove();

    /** World-space origin of the burner on the previous tick. */
    @Unique private Vector3d loconautics$lastOrigin;

    /** Sticky: once moving, keep turning until well stopped, so it doesn't twitch. */
    @Unique private boolean loconautics$moving;

    /** Smoothed world-space displacement per tick. */
    @Unique private final Vector3d loconautics$velocity = new Vector3d();

    /** How fast the estimate follows the latest displacement. */
    @Unique private static final double VELOCITY_BLEND = 0.15;

    /** Speed thresholds between parked and rolling; the gap between them is hysteresis. */
    @Unique private static final double TRAVEL_ENTER = 0.03; // blocks/tick
    @Unique private static final double TRAVEL_LEAVE = 0.012; // blocks/tick

    @Inject(method = "tickAnimation", at = @At("HEAD"), cancellable = true, remap = false)
    private void loconautics$faceTravel(CallbackInfo ci) {
        BlazeBurnerBlockEntity self = (BlazeBurnerBlockEntity) (Object) this;
        // Runs only when the hat field is set or ConductorHats counts the burner as hatted.
        // Otherwise Create's animation runs.
        if (!hat && !ConductorHats.wearsHat(self)) return;           // not our business
        // A valid block above leaves the head to Create's tickAnimation.
        if (isValidBlockAbove()) return;
        Vec3 travel = loconautics$travel(self);
        if (travel == null) return;                                  // stopped: leave the head to vanilla

        // Heading in degrees from the local x/z travel, negated and shifted by -90 to suit
        // headAngle's convention.
        float target = AngleHelper.deg(-Mth.atan2(travel.z, travel.x)) - 90;
        // Keeps the turn under 180 degrees. From 350 toward 10 the target becomes 370, so the head
        // turns 20 degrees, not 340.
        target = headAngle.getValue() + AngleHelper.getShortestAngleDiff(headAngle.getValue(), target);
        headAngle.chase(target, 0.5, LerpedFloat.Chaser.EXP);
        headAngle.tickChaser();
        // The head animation is eased back to 0 while the head faces the direction of travel.
        headAnimation.chase(0, 0.25, LerpedFloat.Chaser.exp(0.25));
        headAnimation.tickChaser();
        // Cancelled only after both chasers have ticked, so Create's tickAnimation is skipped for
        // this tick.
        ci.cancel();
    }

    /**
     * Where the burner is heading in its sub-level's local frame, blended over several
     * ticks, or {@code null} when it isn't in a sub-level or isn't credibly moving.
     */
    @Unique
    private Vec3 loconautics$travel(BlazeBurnerBlockEntity self) {
        ClientSubLevel sub = Sable.HELPER.getContainingClient(self);
        if (sub == null) return null;
        BlockPos at = self.getBlockPos();
        // The block centre, offset by .5, is moved into world space through the sub-level's pose.
        Vector3d origin = sub.logicalPose().transformPosition(
                new Vector3d(at.getX() + .5, at.getY() + .5, at.getZ() + .5), new Vector3d());
        Vector3d last = loconautics$lastOrigin;
        // Stored before the null check, so the first call only primes the origin and returns null.
        loconautics$lastOrigin = origin;
        if (last == null) return null;

        // Moving average: each tick keeps 85% of the old estimate and adds 15% of the newest
        // displacement. A sudden steady 0.1 blocks/tick reads 0.015 after one tick.
        loconautics$velocity.mul(1 - VELOCITY_BLEND)
                .add(origin.sub(last, new Vector3d()).mul(VELOCITY_BLEND));
        // Map the world-space velocity back into the sub-level's local frame.
        Vector3d local = sub.logicalPose().transformNormalInverse(loconautics$velocity, new Vector3d());
        // Squared horizontal speed is compared with squared thresholds (0.0009 and 0.000144) to
        // avoid a sqrt. Between the two, the moving flag keeps its previous value.
        double flat = local.x * local.x + local.z * local.z;
        if (flat >= TRAVEL_ENTER * TRAVEL_ENTER) loconautics$moving = true;
        else if (flat < TRAVEL_LEAVE * TRAVEL_LEAVE) loconautics$moving = false;
        // Vertical travel is dropped, so the head only yaws.
        return loconautics$moving ? new Vec3(local.x, 0, local.z) : null;
    }

}
