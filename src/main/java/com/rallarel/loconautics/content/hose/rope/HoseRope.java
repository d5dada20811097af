package com.rallarel.loconautics.content.hose.rope;

import com.rallarel.loconautics.common.strand.AttachedRopePhysicsObject;
import com.rallarel.loconautics.common.strand.RopeContactFilter;
import com.rallarel.loconautics.content.hose.HoseType;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** An attached rope from a winch to a nozzle, extended and reeled through the rope API. */
public final class HoseRope extends AttachedRopePhysicsObject {

    public static final double COLLISION_RADIUS = 0.125;
    /** The shortest extension the first segment is held at. */
    private static final double MIN_EXTENSION = 1.0;

    /** Passed to the contact filter for the nozzle end of the rope. */
    private static final int NOZZLE_PASS_SEGMENTS = 1;

    private final HoseType type;

    /** The desired extension goal for the first segment. */
    private double extensionGoal = MIN_EXTENSION;
    /** The previous tick's extension goal, used to interpolate between ticks. */
    private double lastExtensionGoal = MIN_EXTENSION;
    /** The extension value most recently applied to the first segment. */
    private double lastFirstSegmentExtension = MIN_EXTENSION;

    /** The point count {@code lastExtensionGoal} was stamped at, to rebase it when points change. */
    private int lastPointCount;

    /** Set when points change, so attachments are reapplied once, on the next tick. */
    private boolean attachmentsDirty;

    /** When set, the damping joint is removed and the overstretch snap is skipped. */
    private boolean forceFree;

    public HoseRope(final UUID id, final Collection<Vector3d> points, final HoseType type) {
        super(id, points, HoseRope.COLLISION_RADIUS);
        this.type = type;
    }

    /**
     * Builds a rope from the winch to the nozzle. Points are laid along the straight line one
     * unit apart, with the remainder in the first segment; any requested length beyond the
     * straight distance is added as extra points at the winch.
     */
    public static HoseRope build(final UUID id, final HoseType type,
                                 @Nullable final UUID winchSubLevelId, final BlockPos winchPos, final Vector3dc winchWorld,
                                 @Nullable final UUID nozzleSubLevelId, final BlockPos nozzleLocalPos, final Vector3dc nozzleWorld,
                                 final double length) {
        // Clamped to at least 0.5 and at most maxLength + 1, so a zero or negative request still
        // yields a rope.
        final double dist = Math.max(MIN_EXTENSION / 2, Math.min(length, type.maxLength() + MIN_EXTENSION));
        final double straight = new Vector3d(winchWorld).sub(nozzleWorld).length();
        // Straight 3.4 gives whole = 3 and first = 0.4. Points sit at fractions 0.4/3.4, 1.4/3.4,
        // 2.4/3.4 and 1, so the first segment is 0.4 and the rest are unit length.
        final int whole = (int) Math.floor(straight);
        final double first = straight - whole;

        final List<Vector3d> points = new ArrayList<>();
        points.add(new Vector3d(winchWorld));
        // Coincident ends would divide by zero below, so the rope becomes just winch and nozzle.
        if (straight < 1e-6) {
            points.add(new Vector3d(nozzleWorld));
        } else {
            // k = whole gives fraction 1, so the nozzle is always the last point and the list
            // holds whole + 2 points.
            for (int k = 0; k <= whole; k++) {
                points.add(winchWorld.lerp(nozzleWorld, (first + k) / straight, new Vector3d()));
            }
        }
        final HoseRope rope = new HoseRope(id, points, type);
        rope.putAttachment(RopeHandle.AttachmentPoint.START, winchSubLevelId, winchPos);
        rope.putAttachment(RopeHandle.AttachmentPoint.END, nozzleSubLevelId, nozzleLocalPos);

        // Any length beyond the straight distance becomes extra points at the winch.
        double extension = first + Math.max(0, dist - straight);
        // Strictly greater, so a remainder of exactly 1.0 stays in the first segment. With first
        // 0.4, dist 5.4 and straight 3.4, extension 2.4 adds two points and leaves 0.4.
        while (extension > MIN_EXTENSION) {
            rope.addPoint(winchWorld);
            extension -= MIN_EXTENSION;
        }
        // With no points in between, the first segment is the whole rope; keep it at the minimum.
        if (extension < MIN_EXTENSION && rope.getPoints().size() <= 2) {
            extension = MIN_EXTENSION;
        }
        // Both goals match, so the first tick does not interpolate from a stale value.
        rope.extensionGoal = extension;
        rope.lastExtensionGoal = extension;
        return rope;
    }

    /**
     * Rebuilds an existing hose rope from saved state. The extension is restored as the desired goal,
     * and {@code onAddition} applies it to the first segment.
     */
    public static HoseRope restore(final UUID id, final HoseType type,
                                   @Nullable final UUID winchSubLevelId, final BlockPos winchPos,
                                   @Nullable final UUID nozzleSubLevelId, final BlockPos nozzleLocalPos,
                                   final List<Vector3d> points, final double extensionGoal) {
        // Each point is copied so the rope never shares vectors with the caller's list.
        final List<Vector3d> copy = new ArrayList<>(points.size());
        for (final Vector3d point : points) {
            copy.add(new Vector3d(point));
        }
        final HoseRope rope = new HoseRope(id, copy, type);
        rope.extensionGoal = extensionGoal;
        rope.lastExtensionGoal = extensionGoal;
        rope.putAttachment(RopeHandle.AttachmentPoint.START, winchSubLevelId, winchPos);
        rope.putAttachment(RopeHandle.AttachmentPoint.END, nozzleSubLevelId, nozzleLocalPos);
        return rope;
    }

    /** The first-segment extension goal. Not the true length. */
    public double getExtension() {
        return this.extensionGoal;
    }

    /** Measured length over the desired length, 1.0 when the desired length is near zero. */
    public double getStretchRatio() {
        // Every point past the first two adds one unit. Five points with goal 0.4 give 0.4 + 3 =
        // 3.4.
        final double desired = this.extensionGoal + (this.getPoints().size() - 2) * MIN_EXTENSION;
        return desired <= 1e-4 ? 1.0 : this.getCurrentExtension() / desired;
    }

    /** Removes the damping joint and pauses the overstretch snap while set. */
    public void setForceFree(final boolean forceFree) {
        this.forceFree = forceFree;
    }

    /** Snaps when the desired length is overstretched. Always false while forced free. */
    public boolean tickSnap() {
        // A forced-free rope never snaps, whatever its stretch.
        if (this.forceFree) {
            return false;
        }
        return this.tickOverstretch(this.extensionGoal + (this.getPoints().size() - 2) * MIN_EXTENSION,
                this.type.snapStretchPercent());
    }

    /**
     * Reels the rope by {@code movementSpeed}, adjusting the first-segment goal and adding or
     * removing points. An over-stretched rope cannot be paid out further, and a rope longer than
     * {@code maxLength} cannot be paid out either. The first segment never drops below
     * {@link #MIN_EXTENSION} when it is the only segment.
     */
    public void reel(double movementSpeed, final Vector3dc winchWorld) {
        final double desiredExtension = this.extensionGoal + (this.getPoints().size() - 2) * MIN_EXTENSION;
        final double currentExtension = this.getCurrentExtension();
        // The allowance is a percentage. With 10 and desired 4.0, stretched means longer than 4.4.
        final boolean stretched = currentExtension > desiredExtension * (1.0 + this.type.maxRopeStretchAllowed() / 100.0);
        if (stretched) {
            // While stretched, a negative speed is dropped and only a positive one passes.
            movementSpeed = Math.max(0.0, movementSpeed);
        }
        if (currentExtension > this.type.maxLength()) {
            // Past maxLength, a positive speed is dropped. If both limits hold, the speed becomes
            // 0.
            movementSpeed = Math.min(0.0, movementSpeed);
        }

        double extension = this.extensionGoal + movementSpeed;
        if (extension < MIN_EXTENSION && this.getPoints().size() == 2) {
            extension = MIN_EXTENSION;
        } else {
            // Each removed point returns one unit to the first segment. Goal 0.3 with speed -0.5
            // gives -0.2, then 0.8 after one removal.
            while (extension < 0) {
                this.removeFirstPoint();
                extension += MIN_EXTENSION;
                // Removal stops once two points remain, and the lone segment is raised to the
                // minimum.
                if (extension < MIN_EXTENSION && this.getPoints().size() == 2) {
                    extension = MIN_EXTENSION;
                    break;
                }
            }
            while (extension > MIN_EXTENSION) {
                // pay out a new point at the winch
                this.addPoint(winchWorld);
                extension -= MIN_EXTENSION;
            }
            // with no points in between, the first segment is the whole rope
            if (extension < MIN_EXTENSION && this.getPoints().size() <= 2) {
                extension = MIN_EXTENSION;
            }
        }
        // The old goal becomes the start of the interpolation in prePhysicsTick.
        this.lastExtensionGoal = this.extensionGoal;
        this.extensionGoal = extension;
    }

    @Override
    public void prePhysicsTick(final SubLevelPhysicsSystem system, final ServerLevel level, final double timeStep) {
        // no damping joint while forced free, disabled for debugging, or while the nozzle is grabbed
        if (this.forceFree || HoseRopeTrace.jointDisabled() || this.isAttachmentGrabbed(level,
                RopeHandle.AttachmentPoint.END,
                be -> be instanceof HoseNozzleBlockEntity nozzle && nozzle.isGrabbed())) {
            // Removed on every tick that any of the three conditions holds; the rebuild check runs
            // only otherwise.
            this.removeConstraint();
        } else if (this.constraintNeedsRebuild(level)) {
            this.reattachConstraint(system, level);
        }

        // Rebase the interpolation start when the point count changes.
        if (this.getPoints().size() != this.lastPointCount) {
            this.lastExtensionGoal = this.extensionGoal;
            this.lastPointCount = this.getPoints().size();
        }

        // Drive the first segment toward its goal, interpolated by the partial physics tick.
        final double extension = Mth.lerp(system.getPartialPhysicsTick(), this.lastExtensionGoal, this.extensionGoal);
        // setFirstSegmentLength is skipped when the value is unchanged within Mth.equal's
        // tolerance.
        if (!Mth.equal(extension, this.lastFirstSegmentExtension)) {
            this.setFirstSegmentLength(extension);
            this.lastFirstSegmentExtension = extension;
        }

        // Reapply attachments once after the points change.
        if (this.attachmentsDirty) {
            // Attachments are reapplied only after a point change, not every tick.
            this.applyAttachments(level);
            this.attachmentsDirty = false;
        }

        // The trace runs last so it sees this tick's joint and segment length.
        HoseRopeTrace.sample(this, level);
    }

    /** Damps all axes of the joint between the rope's two bodies. */
    @Override
    protected void configureConstraintMotors(final PhysicsConstraintHandle handle) {
        this.dampAllAxes(handle);
    }

    /** Whether the damping joint currently exists and is valid. */
    public boolean hasJoint() {
        // The joint can be absent or already invalid, so both are checked.
        return this.constraint != null && this.constraint.isValid();
    }

    /**
     * Reads the damping joint's impulses into the given vectors; they are left untouched when
     * there is no joint.
     */
    public void readJointImpulses(final Vector3d linear, final Vector3d angular) {
        if (this.hasJoint()) {
            this.constraint.getJointImpulses(linear, angular);
        }
    }

    /** The rest length the first segment is currently being solved against, see {@link #prePhysicsTick}. */
    public double getFirstSegmentRest() {
        // This is the last interpolated value applied, which can lag behind the goal.
        return this.lastFirstSegmentExtension;
    }

    /** The desired measured length, {@code extensionGoal} plus the fixed control point segments. */
    public double getDesiredExtension() {
        return this.extensionGoal + (this.getPoints().size() - 2) * MIN_EXTENSION;
    }

    @Override
    public void removeFirstPoint() {
        super.removeFirstPoint();
        // Attachments are reapplied on the next prePhysicsTick, not here.
        this.attachmentsDirty = true;
    }

    @Override
    public void addPoint(final Vector3dc position) {
        super.addPoint(position);
        this.attachmentsDirty = true;
    }

    @Override
    public void onAddition(final SubLevelPhysicsSystem physicsSystem) {
        super.onAddition(physicsSystem);
        // The saved or built goal reaches the first segment only once the rope is in the physics
        // system.
        this.setFirstSegmentLength(this.extensionGoal);
        this.applyAttachments(physicsSystem.getLevel());
        // Nozzle-end contact filtering lasts for the rope's life; onRemoved and onUnloaded clear
        // it.
        RopeContactFilter.allow(physicsSystem.getLevel(), this, RopeHandle.AttachmentPoint.END, NOZZLE_PASS_SEGMENTS);
    }

    @Override
    public void onRemoved() {
        RopeContactFilter.clear(this);
        super.onRemoved();
    }

    @Override
    public void onUnloaded(final SubLevelHoldingChunkMap holdingChunkMap, final ChunkPos chunkPos) {
        RopeContactFilter.clear(this);
        super.onUnloaded(holdingChunkMap, chunkPos);
    }
}
