/*
 * One steel-cable or hose span in the rope simulation, built either fresh along a straight line or
 * from saved points. The first segment carries the fractional part of the rest length as
 * extensionGoal, and the other segments are one unit long. Each prePhysicsTick retries attachments
 * that point changes or chunk unloads invalidated. It then drops or rebuilds the constraint and
 * eases the first-segment length from lastExtensionGoal to extensionGoal across partial physics
 * ticks. isTaut and tickSnap both compare the stretch against StrandLength.rest of the goal and
 * point count, using the type's percentage limits.
 */
package com.rallarel.loconautics.content.steelcable.rope;

import com.rallarel.loconautics.common.strand.AttachedRopePhysicsObject;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.common.strand.StrandLength;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.content.steelcable.SteelCableType;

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

/**
 * One steel-cable / hose span in the shared rope simulation.
 */
public final class SteelCableRope extends AttachedRopePhysicsObject {

	public static final double COLLISION_RADIUS = 0.125;
	/**
	 * Lower bound for the rest length used in build and for the length of the first segment.
	 */
	public static final double MIN_EXTENSION = 0.1;

	private final SteelCableType type;
	private final double restLength;

	/**
	 * Cleared whenever the point list changes or the rope unloads, so the next prePhysicsTick
	 * applies the attachments again.
	 */
	private boolean attachmentsApplied;
	/**
	 * Target length of the first, fractional segment; the remaining segments are one unit long.
	 */
	private double extensionGoal = 1.0;
	private double lastExtensionGoal = 1.0;
	/**
	 * The length last passed to setFirstSegmentLength, kept so that unchanged values are not sent
	 * again.
	 */
	private double lastFirstSegmentExtension = 1.0;
	/**
	 * Point count seen on the previous tick; a change resets the interpolation start.
	 */
	private int lastPointCount;

	public SteelCableRope(UUID strandId, Collection<Vector3d> points, SteelCableType type, double restLength) {
		super(strandId, points, COLLISION_RADIUS);
		this.type = type;
		this.restLength = restLength;
	}

	/**
	 * Builds a fresh span whose initial pieces cover {@code restLength}.
	 */
	public static SteelCableRope build(UUID strandId, SteelCableType type, double restLength,
									   @Nullable UUID subA, BlockPos localA, Vector3dc worldA,
									   @Nullable UUID subB, BlockPos localB, Vector3dc worldB) {
		double r = Math.max(restLength, MIN_EXTENSION);
		int full = (int) Math.floor(r);
		double fraction = r - full;
		// Keeps the first segment at least MIN_EXTENSION long. For example, 3.05 gives full 3 and
		// fraction 0.05, which becomes full 2 and fraction 1.05. A rest length of 0 gives r 0.1
		// and full 0, and is left as is.
		if (fraction < MIN_EXTENSION && full > 0) {
			full--;
			fraction += 1.0;
		}

		List<Vector3d> points = new ArrayList<>();
		points.add(new Vector3d(worldA));
		// Since fraction + full equals r, the last point lands exactly on worldB. For 3.05 this
		// gives worldA plus points at 1.05/3.05, 2.05/3.05 and 1, so the segments are 1.05, 1 and
		// 1.
		for (int i = 0; i <= full; i++) {
			points.add(worldA.lerp(worldB, (fraction + i) / r, new Vector3d()));
		}

		SteelCableRope rope = new SteelCableRope(strandId, points, type, restLength);
		rope.putAttachment(RopeHandle.AttachmentPoint.START, subA, localA);
		rope.putAttachment(RopeHandle.AttachmentPoint.END, subB, localB);
		rope.extensionGoal = fraction;
		rope.lastExtensionGoal = fraction;
		return rope;
	}

	/**
	 * Rebuilds a persisted span from its saved freeform path.
	 */
	public static SteelCableRope restore(UUID strandId, SteelCableType type, double restLength,
										 @Nullable UUID subA, BlockPos localA,
										 @Nullable UUID subB, BlockPos localB,
										 List<Vector3d> freeformPoints, double extensionGoal) {
		// Each point is copied so the rope and the caller's list share no Vector3d instances.
		List<Vector3d> copy = new ArrayList<>(freeformPoints.size());
		for (Vector3d p : freeformPoints) {
			copy.add(new Vector3d(p));
		}
		SteelCableRope rope = new SteelCableRope(strandId, copy, type, restLength);
		rope.extensionGoal = extensionGoal;
		rope.lastExtensionGoal = extensionGoal;
		rope.putAttachment(RopeHandle.AttachmentPoint.START, subA, localA);
		rope.putAttachment(RopeHandle.AttachmentPoint.END, subB, localB);
		return rope;
	}

	public StrandKind kind() {
		return type.kind();
	}

	public double getExtension() {
		return extensionGoal;
	}

	public boolean tickSnap() {
		return tickOverstretch(StrandLength.rest(extensionGoal, getPoints().size()),
				type.snapStretchPercent());
	}

	/** Whether the span is strained: current length is beyond its allowed stretch. */
	public boolean isTaut() {
		double rest = StrandLength.rest(extensionGoal, getPoints().size());
		// With maxStretchAllowed 25 and a rest length of 4.0, the span is taut once its current
		// extension exceeds 5.0.
		return getCurrentExtension() > rest * (1.0 + type.maxStretchAllowed() / 100.0);
	}

	public void updateFirstSegmentExtension(double value) {
		// The old goal becomes the start of the interpolation, so the first segment moves toward
		// the new value over the next physics ticks.
		lastExtensionGoal = extensionGoal;
		extensionGoal = value;
	}

	@Override
	public void addPoint(Vector3dc pos) {
		super.addPoint(pos);
		attachmentsApplied = false;
	}

	@Override
	public void removeFirstPoint() {
		super.removeFirstPoint();
		attachmentsApplied = false;
	}

	@Override
	public void prePhysicsTick(SubLevelPhysicsSystem physicsSystem, ServerLevel level, double timeStep) {
		if (!attachmentsApplied) {
			// Retried on every tick until applyAttachments reports success.
			attachmentsApplied = applyAttachments(level);
		}

		// For fluid-carrying spans the constraint is removed while any attached nozzle reports it
		// is grabbed; otherwise it is rebuilt only when constraintNeedsRebuild says so.
		if (type.carriesFluid() && anyAttachmentGrabbed(level,
				be -> be instanceof HoseNozzleBlockEntity nozzle && nozzle.isGrabbed())) {
			removeConstraint();
		} else if (constraintNeedsRebuild(level)) {
			reattachConstraint(physicsSystem, level);
		}

		// After points are added or removed, the interpolation start snaps to the current goal
		// instead of easing from a value that belonged to a different first segment.
		if (getPoints().size() != lastPointCount) {
			lastExtensionGoal = extensionGoal;
			lastPointCount = getPoints().size();
		}

		// Example: partial tick 0.5, last goal 1.0 and goal 0.6 give 0.8.
		double interpolated = Mth.lerp(physicsSystem.getPartialPhysicsTick(), lastExtensionGoal, extensionGoal);
		if (!Mth.equal(interpolated, lastFirstSegmentExtension)) {
			setFirstSegmentLength(interpolated);
			lastFirstSegmentExtension = interpolated;
		}
	}

	@Override
	protected boolean requireBothBodiesResolved() {
		return true;
	}

	@Override
	protected void configureConstraintMotors(PhysicsConstraintHandle constraint) {
		dampAllAxes(constraint);
	}

	@Override
	public void onAddition(SubLevelPhysicsSystem physicsSystem) {
		super.onAddition(physicsSystem);
		// The first segment gets its goal length before the attachments are first applied.
		setFirstSegmentLength(extensionGoal);
		attachmentsApplied = applyAttachments(physicsSystem.getLevel());
	}

	@Override
	public void onUnloaded(SubLevelHoldingChunkMap holdingChunkMap, ChunkPos chunkPos) {
		super.onUnloaded(holdingChunkMap, chunkPos);
		attachmentsApplied = false;
	}
}
