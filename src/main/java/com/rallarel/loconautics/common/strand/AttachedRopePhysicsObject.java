package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.BodyRef;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;
import dev.ryanhcode.sable.physics.impl.rapier.rope.RapierRopeHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// Base rope physics object whose ends are attached to blocks.
///
/// Handles attachment tracking, anchor detection, constraint management, and common rope physics lifecycle.
public abstract class AttachedRopePhysicsObject extends RopePhysicsObject {
    /// Consecutive overstretched ticks before the strand snaps.
    private static final int SNAP_TICKS = 5;

    protected final UUID id;
    /// Attachment of each rope end point.
    protected final Map<RopeHandle.AttachmentPoint, Attachment> attachments = new EnumMap<>(RopeHandle.AttachmentPoint.class);
    /// Strand constraint between connected objects, may be null until initialized.
    @Nullable protected PhysicsConstraintHandle constraint;
    /**
     * Sub level ids the live constraint was built between, kept so liveness can be checked without
     * the constraint.
     */
    @Nullable private UUID constraintBodyA, constraintBodyB;

    /// Last networked positions, used for sync delta calculations.
    private final List<Vector3d> lastNetworkedPoints = new ArrayList<>();
    /// Endpoint grab/release state machine.
    private final StrandKnotGrab knotGrab = new StrandKnotGrab();
    /// Last known center of mass of each end point's sub level.
    private final Map<RopeHandle.AttachmentPoint, Vector3d> lastCenters = new EnumMap<>(RopeHandle.AttachmentPoint.class);
    /// Whether networking is stopped.
    private boolean networkingStopped;
    /// Consecutive ticks the rope has been stretched too far.
    private int overstretchTicks;

    /// Constructs a new AttachedRopePhysicsObject.
    ///
    /// @param id  unique identifier for this object
    /// @param points  initial points defining the strand curve
    /// @param ropeRadius  the rope thickness
    protected AttachedRopePhysicsObject(UUID id, Collection<Vector3d> points, double ropeRadius) {
        super(points, ropeRadius);
        this.id = id;
    }

    public UUID getUUID() {
        return this.id;
    }

    /// Returns the live endpoint for render/teardown.
    ///
    /// @param point what the end point type to look up, must be either [RopeHandle.AttachmentPoint#START] or [RopeHandle.AttachmentPoint#END]
    @Nullable
    public StrandEnd endOf(RopeHandle.AttachmentPoint point) {
        Attachment att = this.attachments.get(point);
        // A new StrandEnd is built on every call, so callers never share the stored attachment.
        return att == null ? null : new StrandEnd(att.subLevelId(), att.blockPos());
    }

    protected void putAttachment(RopeHandle.AttachmentPoint point, @Nullable UUID subLevelId, BlockPos localPos) {
        // Replaces any attachment already stored for this end.
        this.attachments.put(point, new Attachment(subLevelId, localPos));
    }

    public double getCurrentExtension() {
        return StrandLength.current(this);
    }

    /// Resolves holder's attachment point.
    /// @param blockEntity  the block entity to resolve
    /// @param blockPos  the block entity's block position
    /// @param blockCenter  the block center position to compare against
    /// @return  the resolved attachment point as a Vector3d
    protected Vector3d resolveHolderPoint(@Nullable BlockEntity blockEntity, BlockPos blockPos, Vector3d blockCenter) {
        if (blockEntity instanceof StrandHolder holder) {
            Vec3 p = holder.getAttachmentPoint();
            this.traceAnchor(blockEntity, blockPos, new Vector3d(p.x, p.y, p.z), blockCenter);
            return new Vector3d(p.x, p.y, p.z);
        }
        this.traceAnchor(blockEntity, blockPos, blockCenter, blockCenter);
        return blockCenter;
    }

    /// Last traced anchor point per block, so anchors are only logged when they change.
    private final Map<BlockPos, Vector3d> tracedAnchors = new HashMap<>();

    private void traceAnchor(@Nullable BlockEntity blockEntity, BlockPos blockPos, Vector3d point, Vector3d blockCenter) {
        // The key is made immutable and the point copied, so later changes to the caller's objects
        // can't alter the stored anchor.
        Vector3d known = this.tracedAnchors.put(blockPos.immutable(), new Vector3d(point));
        // Skips logging unless the anchor moved more than 0.001 blocks (squared threshold 1.0E-6).
        if (known != null && known.distanceSquared(point) < 1.0E-6) return;

        // Only the first 8 characters of the id are logged.
        LoconauticsConstants.TRACE.info("[issue215] anchor rope={} {} holder={} pos={} state={} point=({}, {}, {}) offFromCenter=({}, {}, {})",
                this.id.toString().substring(0, 8), this.getClass().getSimpleName(),
                blockEntity == null ? "none" : blockEntity.getClass().getSimpleName(),
                blockPos, blockEntity == null ? "?" : blockEntity.getBlockState(),
                point.x, point.y, point.z,
                point.x - blockCenter.x, point.y - blockCenter.y, point.z - blockCenter.z);
    }

    /// Whether both sublevels must resolve before the constraint is created. Defaults to `false`.
    protected boolean requireBothBodiesResolved() {
        return false;
    }

    public StrandKnotGrab knotGrab() {
        return this.knotGrab;
    }

    @Override
    public void updatePose() {
        // While a knot grab is engaged the grab drives the points, so the normal pose update is
        // skipped.
        if (!this.knotGrab.engaged()) super.updatePose();
    }

    /// Returns the current world position of an endpoint, or `null` if absent.
    @Nullable
    protected Vector3d pinnedEnd(ServerLevel level, RopeHandle.AttachmentPoint point) {
        Attachment att = this.attachments.get(point);
        if (att == null) return null;

        return StrandEndpoints.worldPoint(level, SubLevelContainer.getContainer(level), att.subLevelId(), att.blockPos());
    }

    public void driveKnotGrab(SubLevelPhysicsSystem system, ServerLevel level, double timeStep) {
        // Nothing to drive while the grab is idle.
        if (this.knotGrab.idle()) return;

        if (this.knotGrab.tickAndReportRelease(level, this.points,
                this.pinnedEnd(level, RopeHandle.AttachmentPoint.START), this.pinnedEnd(level, RopeHandle.AttachmentPoint.END),
                timeStep, this.getCollisionRadius())) {
            // A reported release takes this rope out of the physics system.
            system.removeObject(this);
        }
    }

    /// Tick the rope object before physics step.
    public abstract void prePhysicsTick(SubLevelPhysicsSystem physicsSystem, ServerLevel level, double timeStep);

    /// Configures the constraint handle: damps every linear axis (`damping=0.25`).
    /// Angular motors not set here; subclasses decide.
    protected void configureConstraintMotors(PhysicsConstraintHandle handle) {
        for (ConstraintJointAxis axis : ConstraintJointAxis.LINEAR) {
            handle.setMotor(axis, 0.0, 0.0, 0.25, false, 0.0);
        }
    }

    /// Damps every angular and linear axis of the constraint.
    protected static void dampAllAxes(PhysicsConstraintHandle handle) {
        for (ConstraintJointAxis axis : ConstraintJointAxis.ANGULAR) {
            handle.setMotor(axis, 0.0, 0.0, 1.3, false, 0.0);
        }
        for (ConstraintJointAxis axis : ConstraintJointAxis.LINEAR) {
            handle.setMotor(axis, 0.0, 0.0, 0.25, false, 0.0);
        }
    }

    /// Resolves the endpoint's attachment point from its holder and associated sub level.
    ///
    /// @param level  the server level
    /// @param att    the attachment to look up
    /// @param sub    the associated sub level
    protected Vector3d holderPoint(ServerLevel level, Attachment att, @Nullable ServerSubLevel sub) {
        BlockPos bp = att.blockPos();
        // The position is local to the sub level's own level when attached to one, otherwise to
        // the world level.
        BlockEntity be = (sub != null ? sub.getLevel() : level).getBlockEntity(bp);
        // Block center, e.g. block (3, 64, -2) gives (3.5, 64.5, -1.5).
        Vector3d blockCenter = new Vector3d(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5);
        return this.resolveHolderPoint(be, bp, blockCenter);
    }

    /// Places both attachments at
    /// [holder world][StrandHolder#getAttachmentPoint].
    /// Returns `false` if an endpoint's body isn't live yet.
    /// Does not itself reattach rapier constraints.
    protected boolean applyAttachments(ServerLevel level) {
        // Attachments whose bodies are live are still placed even when another one is absent; only
        // the return value reports the miss.
        boolean all = true;

        for (var e : this.attachments.entrySet()) {
            Attachment att = e.getValue();
            BodyRef body = BodyRef.of(level, att.subLevelId());
            if (body.absent()) {
                all = false;
                continue;
            }
            this.setAttachment(e.getKey(), this.holderPoint(level, att, body.sub()), body.sub());
        }
        return all;
    }

    /// Per-tick anchor check: re-seeds attachments whenever a holder's physics
    /// center has moved.
    void checkAnchors(ServerLevel level) {
        // A rope with fewer than two points has no ends to re-seed.
        if (this.getPoints().size() < 2) return;

        boolean centerMoved = false;

        for (var e : this.attachments.entrySet()) {
            ServerSubLevel sub = BodyRef.of(level, e.getValue().subLevelId()).sub();
            // World attachments and sub levels without a center of mass never trigger a re-seed.
            if (sub == null || sub.getMassTracker().getCenterOfMass() == null) continue;

            Vector3d center = new Vector3d(sub.getMassTracker().getCenterOfMass());
            // The first center seen for an end is only recorded and never counts as a move.
            Vector3d known = this.lastCenters.put(e.getKey(), center);
            // Moves under 0.0001 blocks (squared threshold 1.0E-8) are ignored.
            if (known != null && known.distanceSquared(center) > 1.0E-8) centerMoved = true;
        }

        if (centerMoved) {
            LoconauticsConstants.TRACE.info("[ropeanchor] {} rope={} center of mass moved, attachments reapplied",
                    this.getClass().getSimpleName(), this.id.toString().substring(0, 8));
            this.applyAttachments(level);
        }
    }

    /// Reads this constraint's joint impulses into the given vectors. Returns `true` if the constraint is live.
    public boolean jointImpulses(Vector3d linear, Vector3d angular) {
        if (this.constraint == null || !this.constraint.isValid()) return false;
        this.constraint.getJointImpulses(linear, angular);
        return true;
    }

    /// Rebuilds the constraint between the current attachments, removing the prior constraint first.
    /// No-op if either endpoint's body is absent.
    protected void reattachConstraint(SubLevelPhysicsSystem system, ServerLevel level) {
        // The old constraint is dropped first, so every early return below leaves no constraint at
        // all.
        this.removeConstraint();

        Attachment start = this.attachments.get(RopeHandle.AttachmentPoint.START);
        Attachment end = this.attachments.get(RopeHandle.AttachmentPoint.END);

        if (start == null || end == null) {
            return;
        }

        BodyRef refA = BodyRef.of(level, start.subLevelId());
        BodyRef refB = BodyRef.of(level, end.subLevelId());
        if (refA.absent() || refB.absent()) return;

        ServerSubLevel bodyA = refA.sub();
        ServerSubLevel bodyB = refB.sub();

        // Both ends on the same body, including both in the world, need no constraint between
        // them.
        if (bodyA == bodyB) return;

        // Don't create constraint until all bodies resolve
        if (this.requireBothBodiesResolved() && (bodyA == null || bodyB == null)) return;

        Vector3d pos1 = this.holderPoint(level, start, bodyA);
        Vector3d pos2 = this.holderPoint(level, end, bodyB);

        PhysicsPipeline pipeline = system.getPipeline();
        FreeConstraintConfiguration config = new FreeConstraintConfiguration(pos1, pos2, new Quaterniond());

        this.constraint = pipeline.addConstraint(bodyA, bodyB, config);
        // The pipeline may refuse the constraint; body ids then stay null and the next check asks
        // for a rebuild.
        if (this.constraint == null) return;

        // Recorded only once the constraint exists, for constraintBodiesLive.
        this.constraintBodyA = start.subLevelId();
        this.constraintBodyB = end.subLevelId();
        this.configureConstraintMotors(this.constraint);
    }

    /// Whether the constraint's bodies are still live.
    protected boolean constraintBodiesLive(ServerLevel level) {
        return !BodyRef.of(level, this.constraintBodyA).absent() && !BodyRef.of(level, this.constraintBodyB).absent();
    }

    public boolean constraintLive() {
        return this.constraint != null && this.constraint.isValid();
    }

    protected boolean constraintNeedsRebuild(ServerLevel level) {
        // True when the constraint was never made, has been invalidated, or either recorded body
        // is gone.
        return this.constraint == null || !this.constraint.isValid() || !this.constraintBodiesLive(level);
    }

    protected boolean anyAttachmentGrabbed(ServerLevel level, Predicate<BlockEntity> grabbedCheck) {
        for (Attachment att : this.attachments.values()) {
            if (this.isAttachmentGrabbed(level, att, grabbedCheck)) return true;
        }
        return false;
    }

    protected boolean isAttachmentGrabbed(ServerLevel level, RopeHandle.AttachmentPoint point, Predicate<BlockEntity> grabbedCheck) {
        Attachment att = this.attachments.get(point);
        return att != null && this.isAttachmentGrabbed(level, att, grabbedCheck);
    }

    private boolean isAttachmentGrabbed(ServerLevel level, Attachment att, Predicate<BlockEntity> grabbedCheck) {
        // World attachments never count as grabbed.
        if (att.subLevelId() == null) return false;

        ServerSubLevel sub = BodyRef.of(level, att.subLevelId()).sub();
        if (sub == null) return false;

        BlockEntity be = sub.getLevel().getBlockEntity(att.blockPos());
        return be != null && grabbedCheck.test(be);
    }

    /// Attaches one endpoint to `body` at the given local point.
    protected void attachBody(ServerLevel level, RopeHandle.AttachmentPoint point, PhysicsPipelineBody body, Vector3dc localPoint) {
        // Only an active rope backed by a Rapier handle can be attached; otherwise the call does
        // nothing.
        if (!this.isActive() || !(this.handle instanceof RapierRopeHandle rapier)) return;

        // The final flag selects the END side of the rope; any other point attaches the start.
        Rapier3D.setRopeAttachment(Rapier3D.getSceneHandle(level), rapier.handle(), Rapier3D.getID(body),
                localPoint.x(), localPoint.y(), localPoint.z(), point == RopeHandle.AttachmentPoint.END);
    }

    protected void removeConstraint() {
        if (this.constraint != null) {
            // Only a still-valid handle is removed, but the fields are cleared either way.
            if (this.constraint.isValid()) this.constraint.remove();
            this.constraint = null;
            this.constraintBodyA = null;
            this.constraintBodyB = null;
        }
    }

    @Override
    public void onAddition(SubLevelPhysicsSystem physicsSystem) {
        super.onAddition(physicsSystem);

        // Logs only while the grab's trace counter is above zero.
        if (this.knotGrab.traceTicks > 0) LoconauticsConstants.TRACE.info("[knotgrab] rope added to system id={}", this.id);
    }

    @Override
    public void onRemoved() {
        super.onRemoved();

        this.knotGrab.reset();
        if (this.knotGrab.traceTicks > 0) LoconauticsConstants.TRACE.info("[knotgrab] rope removed from system id={}", this.id);
        this.removeConstraint();
    }

    @Override
    public void onUnloaded(SubLevelHoldingChunkMap holdingChunkMap, ChunkPos chunkPos) {
        super.onUnloaded(holdingChunkMap, chunkPos);
        // Unloading drops grab state and the constraint the same way removal does.
        this.knotGrab.reset();
        this.removeConstraint();
    }

    /// Whether every attachment's sub level or chunk is loaded.
    public boolean areAttachmentsLoaded(ServerLevel level) {
        for (Attachment att : this.attachments.values()) {
            if (att.subLevelId() != null) {
                // Sub-level: must be fully resolved
                if (BodyRef.of(level, att.subLevelId()).absent()) {
                    return false;
                }
            } else {
                // World: block's chunk must be loaded enough for physics.
                if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, att.blockPos().getX() >> 4, att.blockPos().getZ() >> 4)) {
                    return false;
                }
            }
        }
        return true;
    }

    /// Accumulates endpoints overstretch state. Returns `true` when stretch exceeds break threshold past [#SNAP_TICKS].
    public boolean tickOverstretch(double desiredExtension, float snapStretchPercent) {
        // With desired extension 10 and 20 percent, the limit is 12; a non-positive percent or a
        // near-zero desired length disables snapping.
        if (snapStretchPercent <= 0.0F || desiredExtension <= 0.0001 ||
                this.getCurrentExtension() <= desiredExtension * (1.0 + snapStretchPercent / 100.0)) {
            // Any tick within the limit restarts the count, so only consecutive overstretched
            // ticks add up.
            this.overstretchTicks = 0;
            return false;
        }
        // True from the fifth consecutive overstretched tick onward, and on every further one.
        return ++this.overstretchTicks >= SNAP_TICKS;
    }

    /// Returns `true` when the point count changed or any point moved beyond the threshold since the last sync.
    public boolean needsSync() {
        List<Vector3d> pts = this.getPoints();
        // A count change, including the first call before any sync, always needs a sync.
        if (this.lastNetworkedPoints.size() != pts.size()) return true;
        // A point must move more than 1/160 = 0.00625 blocks to count.
        double threshold = Mth.square(1 / 160.0);
        for (int i = 0; i < pts.size(); i++) {
            if (pts.get(i).distanceSquared(this.lastNetworkedPoints.get(i)) > threshold) {
                return true;
            }
        }
        return false;
    }

    public boolean isNetworkingStopped() {
        return this.networkingStopped;
    }

    public void setNetworkingStopped(boolean stopped) {
        this.networkingStopped = stopped;
    }

    /// Updates last networked positions after sync.
    public void justSynced() {
        this.lastNetworkedPoints.clear();

        for (Vector3d p : this.getPoints()) {
            // Copies are stored so later movement of the live points can't change the baseline.
            this.lastNetworkedPoints.add(new Vector3d(p));
        }
    }

    /// Represents an attachment point on a strand.
    ///
    /// @param subLevelId  Id of the sub level this point is attached to, or `null` if attached to the world.
    /// @param blockPos  The block of the position of this attachment.
    public record Attachment(@Nullable UUID subLevelId, BlockPos blockPos) { }
}
