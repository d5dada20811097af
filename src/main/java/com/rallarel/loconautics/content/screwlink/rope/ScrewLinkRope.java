package com.rallarel.loconautics.content.screwlink.rope;

import com.rallarel.loconautics.common.strand.AttachedRopePhysicsObject;
import com.rallarel.loconautics.common.strand.RopeGeometry;
import com.rallarel.loconautics.content.screwlink.ScrewLinkHook;

import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One screw-link strand's rope in the physics world, attached at its START to the head block.
 * Conventions live in {@link AttachedRopePhysicsObject}.
 *
 * The END attachment is either a second block (coupled) or a {@link ScrewLinkHook}
 * (free - the end follows the hook).
 */
public final class ScrewLinkRope extends AttachedRopePhysicsObject {
    /** Collision radius of the rope. */
    public static final double COLLISION_RADIUS = 0.125;

    /**
     * A shared read-only constant, passed to attachBody for the hook on every physics tick.
     */
    private static final Vector3dc HOOK_ANCHOR = new Vector3d();

    private final double restLength;

    @Nullable
    private ScrewLinkHook hook;
    /** Whether the attachments have been applied; reset whenever they change or the rope unloads. */
    private boolean attachmentsApplied;

    private ScrewLinkRope(UUID id, Collection<Vector3d> points, double restSegmentLength) {
        super(id, points, COLLISION_RADIUS);
        this.restLength = restSegmentLength;
    }

    /** A fresh, taut rope between two world points, attached at its start. */
    public static ScrewLinkRope build(UUID id, double restSegmentLength, @Nullable UUID subLevelIdA, BlockPos localA,
                                      Vector3dc worldA, Vector3dc worldB) {
        // Only START is attached. END stays free until it is coupled to a block or given a hook.
        ScrewLinkRope rope = new ScrewLinkRope(id, RopeGeometry.tautPolyline(worldA, worldB, restSegmentLength), restSegmentLength);
        rope.putAttachment(RopeHandle.AttachmentPoint.START, subLevelIdA, localA);
        return rope;
    }

    /** Rebuild a rope from persisted points; only the start is attached. */
    public static ScrewLinkRope restore(UUID id, double restSegmentLength, @Nullable UUID subLevelIdA, BlockPos localA,
                                        List<Vector3d> points) {
        // Deep copy, so simulating this rope never changes the caller's points, such as the
        // strand's saved list.
        List<Vector3d> copy = new ArrayList<>(points.size());
        for (Vector3d p : points)
            copy.add(new Vector3d(p));
        ScrewLinkRope rope = new ScrewLinkRope(id, copy, restSegmentLength);
        rope.putAttachment(RopeHandle.AttachmentPoint.START, subLevelIdA, localA);
        return rope;
    }

    public double getRestLength() {
        return restLength;
    }

    @Nullable
    public ScrewLinkHook getHook() {
        return hook;
    }

    public void setHook(@Nullable ScrewLinkHook hook) {
        this.hook = hook;
    }

    public void coupleTo(@Nullable UUID subLevelIdB, BlockPos localB) {
        putAttachment(RopeHandle.AttachmentPoint.END, subLevelIdB, localB);
        // Forces the next prePhysicsTick to reapply attachments with the new END.
        attachmentsApplied = false;
    }

    /** Detaches the hook, leaving the rope's end where it currently is. */
    public void releaseHook() {
        if (hook == null)
            return;
        // Pins END at the current last point, so the end stays put instead of springing back.
        List<Vector3d> points = getPoints();
        setAttachment(RopeHandle.AttachmentPoint.END, points.get(points.size() - 1), null);
        hook = null;
    }

    /** Drop the block attachment; the strand driver then supplies a hook. */
    public void decouple() {
        attachments.remove(RopeHandle.AttachmentPoint.END);
        // Both the END attachment and its constraint go, so no stale block link remains.
        removeConstraint();
        attachmentsApplied = false;
    }

    @Override
    @Nullable
    protected Vector3d pinnedEnd(ServerLevel level, RopeHandle.AttachmentPoint point) {
        // A free hook sets the end position; this returns a copy of the hook's pose.
        if (point == RopeHandle.AttachmentPoint.END && hook != null)
            return new Vector3d(hook.getPose().position());
        return super.pinnedEnd(level, point);
    }

    @Override
    public void prePhysicsTick(SubLevelPhysicsSystem system, ServerLevel level, double timeStep) {
        if (!attachmentsApplied)
            attachmentsApplied = applyAttachments(level);

        // Without a hook, only the block constraints need upkeep.
        if (hook == null) {
            if (constraintNeedsRebuild(level))
                reattachConstraint(system, level);
            return;
        }

        // A hook that left the physics world is released.
        if (!hook.isActive()) {
            // The driver's syncEnd supplies a new hook on a later server tick.
            releaseHook();
            return;
        }

        // The pose is refreshed first, so the END attaches at the hook's current position.
        hook.updatePose();
        attachBody(level, RopeHandle.AttachmentPoint.END, hook, HOOK_ANCHOR);
        hook.driveGrabs(hook, level);
    }

    @Override
    public void onAddition(SubLevelPhysicsSystem physicsSystem) {
        super.onAddition(physicsSystem);
        attachmentsApplied = applyAttachments(physicsSystem.getLevel());
    }

    @Override
    public void onUnloaded(SubLevelHoldingChunkMap holdingChunkMap, ChunkPos chunkPos) {
        // The strand driver restores the hook from the strand once the rope is active again.
        hook = null;
        super.onUnloaded(holdingChunkMap, chunkPos);
        attachmentsApplied = false;
    }
}
