/*
 * Brings a derailed train car back onto rail by moving its sub-level body a little on each tick
 * until it can be seated. tryAutoRerail first tries an ease in tryBogeyRerail, which shifts the
 * body so the first seated bogey closes its cross-rail gap. If that does not apply, it walks the
 * whole body toward a landing pose and seats the car once every bogey's error is within the commit
 * limits. swingOntoRail turns a car that has a single on-track bogey about that bogey until a
 * loose bogey lies over rail. All progress lives in static maps keyed by train id: step counters,
 * the last written pose in HELD, and give-up times. holdApproach pins the body to HELD only while
 * a walk or ease step was recorded on the previous tick.
 */
package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.track.TrackProfile;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.TrainPropulsion;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Only static members; the maps below are shared by every train on the server, and only GAVE_UP is
 * a concurrent map.
 */
public final class RerailApproach {

	private RerailApproach() {
	}

	/**
	 * Connects approach state to cart lifecycle events. Events that move or remove the car drop
	 * everything, including the give-up cooldown. RESEATED_IN_PLACE only ends the motion in
	 * progress and keeps the cooldown.
	 */
	public static final CartStateStore STORE = new CartStateStore() {
		@Override
		public void forget(SableTrain train, UUID subId, CartEvent event) {
			if (clears(event)) {
				RerailApproach.forget(train.id());
			} else if (event == CartEvent.RESEATED_IN_PLACE) {
				RerailApproach.stopApproach(train.id());
			}
		}

		@Override
		public void retain(java.util.Set<UUID> liveTrains, java.util.Set<UUID> liveSubs) {
			WALKING.keySet().retainAll(liveTrains);
			EASING.keySet().retainAll(liveTrains);
			GAVE_UP.keySet().retainAll(liveTrains);
			SWINGING.keySet().retainAll(liveTrains);
		}

		@Override
		public String describe(UUID trainId, UUID subId) {
			StringBuilder out = new StringBuilder();
			note(out, "walking", WALKING.containsKey(trainId));
			note(out, "easing", EASING.containsKey(trainId));
			note(out, "gaveUp", GAVE_UP.containsKey(trainId));
			note(out, "swinging", SWINGING.containsKey(trainId));
			return out.toString().trim();
		}

		private void note(StringBuilder out, String name, boolean held) {
			if (held) {
				out.append(name).append(' ');
			}
		}

		@Override
		public boolean clears(CartEvent event) {
			// A clearing event is any event whose moved() is true, or a removal.
			return event.moved() || event == CartEvent.REMOVED;
		}
	};

	/**
	 * A walk may only start when the worst bogey is within 0.75 blocks horizontally, 0.5
	 * vertically and 60 degrees of yaw from its landing target.
	 */
	private static final double ACQUIRE_LATERAL = 0.75;
	private static final double ACQUIRE_VERTICAL = 0.5;
	private static final double ACQUIRE_YAW_DEGREES = 60.0;
	/**
	 * Package-visible because LandingGap.gentle uses the same lateral limit. The three COMMIT
	 * values are the limits within which a walking car is seated for real.
	 */
	static final double COMMIT_LATERAL = 0.2;
	private static final double COMMIT_VERTICAL = 0.2;
	private static final double COMMIT_YAW_DEGREES = 6.0;
	/**
	 * Each walk or ease step moves 35% of the remaining gap. The move is at least MIN_STEP (unless
	 * that overshoots the target) and at most MAX_STEP blocks.
	 */
	private static final double STEP_GAIN = 0.35;
	private static final double MIN_STEP = 0.05;
	private static final double MAX_STEP = 0.4;
	/**
	 * Fraction of the remaining rotation applied per step, used in slerp.
	 */
	private static final double TURN_GAIN = 0.3;
	/**
	 * Step limit shared by walking, easing and swinging; it is also passed to bogeyRerailReady.
	 */
	private static final int MAX_TICKS = 60;

	/**
	 * 200 ticks, which is ten seconds at the standard 20 ticks per second, before a car that gave
	 * up may start a new approach.
	 */
	private static final int RETRY_COOLDOWN_TICKS = 20 * 10;

	private static final int IDLE_SCAN_INTERVAL_TICKS = 10;

	/**
	 * holdApproach accepts a recorded step that is at most this many ticks old.
	 */
	private static final int HOLD_STALE_TICKS = 1;

	/**
	 * count is the number of steps taken so far; tick is the game time of the latest step, which
	 * holdApproach uses to detect staleness.
	 */
	private record Step(int count, long tick) {}

	private static final Map<UUID, Step> WALKING = new HashMap<>();

	private static final Map<UUID, Step> EASING = new HashMap<>();

	/**
	 * Game time of the most recent give-up, used for the retry cooldown.
	 */
	private static final Map<UUID, Long> GAVE_UP = new ConcurrentHashMap<>();

	/**
	 * Number of swing steps taken by swingOntoRail.
	 */
	private static final Map<UUID, Integer> SWINGING = new HashMap<>();

	/**
	 * The pose last written by easeBody or stepBody; holdApproach teleports the body back to it.
	 */
	private record Held(org.joml.Vector3d position, org.joml.Quaterniond orientation) {}

	private static final Map<UUID, Held> HELD = new HashMap<>();

	/**
	 * Returns true when it pinned the body. It teleports the body to the held pose, or to its
	 * current pose if none is stored, and then zeroes its velocity. If both a walk and an ease are
	 * recorded, the walk's tick decides staleness. Example: last step at tick 100; at 101 the age
	 * is 1 and the body is held, at 102 the age is 2 and the approach is aborted.
	 */
	public static boolean holdApproach(PhysicsPipeline pipeline, ServerSubLevel sub, SableTrain train) {
		Step walk = WALKING.get(train.id());
		Step ease = EASING.get(train.id());
		if (walk == null && ease == null) {
			return false;
		}
		Step last = walk == null ? ease : walk;
		long age = train.level().getGameTime() - last.tick();
		if (age > HOLD_STALE_TICKS) {
			// The approach was not advanced last tick, so stop pinning the body.
			LoconauticsConstants.TRACE.warn("[rerailwire] dropped stale hold car {} {} step {} age {} ticks",
					train.id(), walk == null ? "easing" : "walking", last.count(), age);
			abort(train);
			return false;
		}
		Held held = HELD.get(train.id());
		dev.ryanhcode.sable.companion.math.Pose3d pose = sub.logicalPose();
		pipeline.teleport(sub, held == null ? pose.position() : held.position(),
				held == null ? pose.orientation() : held.orientation());
		pipeline.resetVelocity(sub);
		GhostWheelBodies.settleWheels(train);
		return true;
	}

	/**
	 * Full reset for one train: ends any motion, clears the cooldown, and drops its trace state.
	 */
	public static void forget(UUID trainId) {
		stopApproach(trainId);
		GAVE_UP.remove(trainId);
		BogeyEditTrace.forget(trainId);
	}

	/**
	 * Ends motion but leaves GAVE_UP, so a cooldown already running keeps counting.
	 */
	private static void stopApproach(UUID trainId) {
		SWINGING.remove(trainId);
		WALKING.remove(trainId);
		EASING.remove(trainId);
		HELD.remove(trainId);
	}

	public static void clearAll() {
		SWINGING.clear();
		WALKING.clear();
		EASING.clear();
		HELD.clear();
		GAVE_UP.clear();
		RerailBalance.clearAll();
	}

	/**
	 * Package-visible entry point that starts the retry cooldown from the given game time.
	 */
	static void giveUp(SableTrain train, long gameTime) {
		GAVE_UP.put(train.id(), gameTime);
	}

	/**
	 * Returns 0 when no step is recorded, so callers number the first step 1.
	 */
	private static int stepCount(Map<UUID, Step> steps, UUID trainId) {
		Step step = steps.get(trainId);
		return step == null ? 0 : step.count();
	}

	/**
	 * Clears walk, ease and hold state and the ghost wheel alignment. SWINGING and GAVE_UP are
	 * left untouched. Always returns false, so callers can write return abort(train).
	 */
	private static boolean abort(SableTrain train) {
		WALKING.remove(train.id());
		EASING.remove(train.id());
		HELD.remove(train.id());
		GhostWheelBodies.clearAlign(train);
		return false;
	}

	private static boolean abort(SableTrain train, String why) {
		BogeyEditTrace.refuse(train, why);
		BogeyEditTrace.phase(train, "blocked", why);
		return abort(train);
	}

	/**
	 * True when propulsion reports a monorail or when the bogey block of any bogey has a monorail
	 * track profile. Monorail cars skip the upright checks.
	 */
	private static boolean monorail(ServerSubLevel sub, SableTrain train) {
		if (TrainPropulsion.isMonorail(train)) {
			return true;
		}
		for (SableTrain.Bogey bogey : train.car().bogeys()) {
			// The bogey's block in plot space is the plot center offset by the bogey's local
			// position.
			if (TrackProfile.ofBogey(sub.getLevel().getBlockState(
					sub.getPlot().getCenterBlock().offset(bogey.localPos()))).isMonorail()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a physics staff holds the car, or when a rope strand joins this car to a sub-level
	 * that is not a registered train car.
	 */
	private static boolean heldFromOutside(net.minecraft.server.level.ServerLevel level,
			ServerSubLevel sub) {
		if (com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail.staffHolds(sub)) {
			return true;
		}

		// A rope from this car to anything that is not another train car holds it in place.
		dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager manager =
				dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager
						.getOrCreate(level);
		if (manager == null) {
			return false;
		}
		UUID carId = sub.getUniqueId();
		for (dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand strand
				: manager.getAllStrands()) {
			// A strand counts only if one of its ends is on this car and another end is not on any
			// train. A rope that runs only between train cars does not hold.
			boolean onCar = false;
			boolean outside = false;
			for (dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment
					attachment : strand.getAttachments()) {
				UUID end = attachment.subLevelID();
				if (carId.equals(end)) {
					onCar = true;
				} else if (SableTrainRegistry.bySubLevel(end) == null) {
					outside = true;
				}
			}
			if (onCar && outside) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Per-bogey distances from the landing target. worse takes the maximum of each field on its
	 * own, so the combined Error can mix values from different bogeys. within uses inclusive
	 * limits.
	 */
	private record Error(double lateral, double vertical, double yawDegrees) {
		Error worse(Error other) {
			return new Error(Math.max(lateral, other.lateral), Math.max(vertical, other.vertical),
					Math.max(yawDegrees, other.yawDegrees));
		}

		boolean within(double maxLateral, double maxVertical, double maxYaw) {
			return lateral <= maxLateral && vertical <= maxVertical && yawDegrees <= maxYaw;
		}
	}

	/**
	 * Called once per tick for a derailed car, and returns true only on the call that seats it.
	 * The gates run in this order: config and derailed flag, sub-level presence, idle throttle,
	 * outside hold, cooldown, and balance. After them comes the ease attempt, and then the
	 * whole-body walk.
	 */
	public static boolean tryAutoRerail(SableTrain train) {
		if (!LoconauticsConfig.AUTO_RERAIL_ENABLED.get() || !train.isDerailed()) {
			return abort(train);
		}
		net.minecraft.server.level.ServerLevel level = train.level();
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (container == null) {
			return abort(train);
		}
		UUID subLevelId = train.car().subLevelId();
		if (subLevelId == null
				|| !(container.getSubLevel(subLevelId) instanceof ServerSubLevel sub) || sub.isRemoved()) {
			return abort(train);
		}
		// Idle cars are only scanned every few ticks, spread out by train id.
		if (!WALKING.containsKey(train.id()) && !EASING.containsKey(train.id())
				&& (level.getGameTime() + train.id().hashCode()) % IDLE_SCAN_INTERVAL_TICKS != 0) {
			return false;
		}

		// A car held by a staff or rope is never rerailed, even in the middle of an approach.
		if (heldFromOutside(level, sub)) {
			BogeyEditTrace.refuse(train, "held from outside");
			BogeyEditTrace.phase(train, "held", ExternalForceDerail.staffHolds(sub) ? "physics staff" : "rope");
			return abort(train);
		}
		Long gaveUp = GAVE_UP.get(train.id());
		// The cooldown only blocks starting a new approach. Example: gave up at tick 1000, now
		// 1150; 150 < 200, so it is refused with 50 ticks left.
		if (!WALKING.containsKey(train.id()) && !EASING.containsKey(train.id()) && gaveUp != null
				&& level.getGameTime() - gaveUp < RETRY_COOLDOWN_TICKS) {
			BogeyEditTrace.refuse(train, "gave up cooldown");
			BogeyEditTrace.phase(train, "cooldown",
					"left " + (RETRY_COOLDOWN_TICKS - (level.getGameTime() - gaveUp)) + " ticks");
			return false;
		}

		// RerailBalance is asked only before an approach starts, never while one is under way.
		if (!WALKING.containsKey(train.id()) && !EASING.containsKey(train.id())
				&& RerailBalance.refuses(level, sub, train)) {
			return false;
		}

		switch (tryBogeyRerail(level, sub, train)) {
			// NONE falls through to the walk path; clearing EASING makes sure a later ease starts
			// again from step 1.
			case NONE -> EASING.remove(train.id());
			case EASING -> {
				return false;
			}
			case SEATED -> {
				return true;
			}
			default -> {
			}
		}

		// The rest and upright gates below only guard the start of a walk; once walking, the body
		// is moving because of stepBody.
		boolean walking = WALKING.containsKey(train.id());
		if (!walking
				&& !SubLevelData.atRest(sub, LoconauticsConfig.AUTO_RERAIL_MAX_SPEED.get())) {
			BogeyEditTrace.refuse(train, "not at rest");
			BogeyEditTrace.phase(train, "settle", String.format(
					"at rest no, lin %.2f ang %.2f limit %.2f upright %s",
					lengthOf(SubLevelData.linearVelocity(sub)),
					lengthOf(SubLevelData.angularVelocity(sub)),
					LoconauticsConfig.AUTO_RERAIL_MAX_SPEED.get(),
					SubLevelData.isUpright(sub, 0.5)));
			return false;
		}
		if (!walking && !monorail(sub, train) && !SubLevelData.isUpright(sub, 0.5)) {
			BogeyEditTrace.refuse(train, "not upright");
			BogeyEditTrace.phase(train, "settle", String.format("at rest yes, upright no, up y %.2f",
					SubLevelData.up(sub).y));
			return false;
		}
		// The message here reports a null result as a bogey with no rail under it.
		List<SableTrainSpawner.BogeySeat> seats = SableTrainSpawner.bogeySeats(level, sub, train);
		if (seats == null) {
			return abort(train, "bogeySeats null, a bogey has no rail under it");
		}
		// The ghost wheel plate heading is preferred over the body's facing for the rail search.
		Vec3 plate = GhostWheelBodies.plateFacing(train);
		Vec3 fwd = plate != null ? plate : SableTrainSpawner.currentFacing(sub, train.car());
		org.joml.Vector3d anchor = SableTrainSpawner.bogeyAnchorWorld(sub, train.car());
		SableTrainSpawner.TrackHit bodyHit = SableTrainSpawner.findRailBelow(level,
				net.minecraft.core.BlockPos.containing(anchor.x, anchor.y, anchor.z), fwd, false,
				SableTrainSpawner.fitOf(sub, seats.get(0).bogey()));
		// With no rail found below the bogey anchor, the first seat's hit becomes the landing
		// rail.
		if (bodyHit == null) {
			bodyHit = seats.get(0).hit();
		} else if (!onSeatEdge(bodyHit, seats)) {
			LoconauticsConstants.TRACE.warn(
					"[rerailwire] landing edge is no bogey edge car {} body {} seats {}",
					train.id(), bodyHit.location().edge,
					seats.stream().map(s -> s.hit().location().edge).toList());
		}

		// The landing pose uses the car's own facing, not the plate heading used for the search.
		Vec3 facing = SableTrainSpawner.currentFacing(sub, train.car());
		SableTrainSpawner.SeatPose landing = SableTrainSpawner.seatPoseAt(level, train, bodyHit.location(),
				bodyHit.upNormal(), facing, true);
		if (landing == null || landing.origin() == null) {
			return abort(train, "no landing pose");
		}
		if (landing.carriage() != null && landing.carriage().railheadWithin(1.0)) {
			return abort(train, "railhead within probe at landing");
		}

		Error worst = worstError(level, sub, train, seats, landing);
		// Detailed per-seat log, written once in every five game ticks.
		if (level.getGameTime() % 5L == 0L) {
			StringBuilder trace = new StringBuilder("[issue294] car ").append(train.id())
					.append(" walking=").append(walking)
					.append(" landing center=").append(landing.carriage() == null
							? null : landing.carriage().center())
					.append(" fwd=").append(landing.carriage() == null ? null
							: landing.carriage().forward())
					.append(" worst lateral=").append(String.format("%.2f", worst.lateral()))
					.append(" vertical=").append(String.format("%.2f", worst.vertical()))
					.append(" yaw=").append(String.format("%.1f", worst.yawDegrees()));
			for (SableTrainSpawner.BogeySeat seat : seats) {
				trace.append(" [").append(seat.bogey().localPos().toShortString())
						.append(" rail=").append(seat.rail().center())
						.append(" railFwd=").append(seat.rail().forward()).append("]");
			}
			LoconauticsConstants.LOGGER.info(trace.toString());
		}

		// The acquire limits are checked only on the first step; after that a walk runs until it
		// commits or reaches MAX_TICKS.
		if (!walking && !canAcquire(level, sub, train, seats, landing, worst)) {
			return abort(train, String.format(
					"cannot acquire, worst lateral %.2f vertical %.2f yaw %.1f",
					worst.lateral(), worst.vertical(), worst.yawDegrees()));
		}

		// Plates are steered every step, including the one that commits, and commit needs every
		// plate aligned.
		boolean aligned = steerPlates(train, seats);
		int walked = stepCount(WALKING, train.id()) + 1;
		if (aligned && worst.within(COMMIT_LATERAL, COMMIT_VERTICAL, COMMIT_YAW_DEGREES)) {
			// Close enough on every bogey: seat the car for real.
			WALKING.remove(train.id());
			boolean ok = SableTrainSpawner.seatCarAt(level, train, bodyHit.location(),
					bodyHit.upNormal(), facing, true, false);
			if (ok) {
				RerailBalance.noteAutoRerail(train, level.getGameTime());
				BogeyEditTrace.seated(train);
				BogeyEditTrace.watchSeat(train, "walk");
			}
			return ok;
		}
		// Step numbers start at 1 and give up at 60, so at most 59 body steps are written before
		// the cooldown starts.
		if (walked >= MAX_TICKS) {
			GAVE_UP.put(train.id(), level.getGameTime());
			return abort(train, String.format(
					"walk ran out, aligned=%s worst lateral %.2f vertical %.2f yaw %.1f",
					aligned, worst.lateral(), worst.vertical(), worst.yawDegrees()));
		}
		// The step is recorded before the pose is written, so the next holdApproach sees a fresh
		// tick.
		WALKING.put(train.id(), new Step(walked, level.getGameTime()));
		BogeyEditTrace.phase(train, "walking", String.format(
				"step %d, aligned %s, worst lateral %.2f vertical %.2f yaw %.1f",
				walked, aligned, worst.lateral(), worst.vertical(), worst.yawDegrees()));
		stepBody(level, train, sub, landing);
		return false;
	}

	/**
	 * NONE means no ease is under way and the walk may run; EASING means a step was taken this
	 * tick; SEATED means the car is back on rail.
	 */
	private enum BogeyRerail {
		NONE, EASING, SEATED
	}

	private static double lengthOf(org.joml.Vector3d vector) {
		return vector == null ? 0.0 : vector.length();
	}

	/**
	 * Largest cross-rail gap accepted both for a bogey's seat and for the pivot's gap.
	 */
	private static final double EASE_MAX_GAP = 1.25;

	/**
	 * The ease finishes only when the pivot gap is at most 0.05 blocks.
	 */
	private static final double EASE_DONE_GAP = 0.05;

	/**
	 * Upright threshold for starting an ease; it is much looser than the 0.5 used for walking.
	 */
	private static final double BOGEY_RERAIL_UPRIGHT = -1.0;

	/**
	 * Upright threshold the body must reach before an ease can finish.
	 */
	private static final double BOGEY_SEAT_UPRIGHT = 0.99;

	/**
	 * Eases the body so the first seated bogey (the pivot) closes its cross-rail gap. Starting
	 * needs the body at rest and, unless on a monorail, upright by the loose threshold; an ease
	 * already under way skips both checks. In effect every bogey must find a seat, because
	 * followerOutOfReach rejects any bogey left in stillOff.
	 */
	private static BogeyRerail tryBogeyRerail(net.minecraft.server.level.ServerLevel level, ServerSubLevel sub,
			SableTrain train) {

		if (WALKING.containsKey(train.id())) {
			return BogeyRerail.NONE;
		}
		boolean easing = EASING.containsKey(train.id());
		if (!easing && (!SubLevelData.atRest(sub, LoconauticsConfig.AUTO_RERAIL_MAX_SPEED.get())
				|| (!monorail(sub, train) && !SubLevelData.isUpright(sub, BOGEY_RERAIL_UPRIGHT)))) {
			return BogeyRerail.NONE;
		}
		Vec3 plate = GhostWheelBodies.plateFacing(train);
		Vec3 fwd = plate != null ? plate : SableTrainSpawner.currentFacing(sub, train.car());

		java.util.List<SableTrain.Bogey> updated = new java.util.ArrayList<>(train.car().bogeys().size());
		java.util.List<BlockPos> stillOff = new java.util.ArrayList<>();
		SableTrain.Bogey pivot = null;
		// The pivot is the first bogey, in bogey order, that finds a seat. Bogeys without a seat
		// keep their old entry in updated.
		for (SableTrain.Bogey bogey : train.car().bogeys()) {
			RailCarriage seat = SableTrainSpawner.acceptableSeatFor(level, sub, bogey, fwd, null,
					EASE_MAX_GAP);
			if (seat == null) {
				stillOff.add(bogey.localPos());
				updated.add(bogey);
				continue;
			}
			SableTrain.Bogey seated = new SableTrain.Bogey(bogey.localPos(), seat);
			updated.add(seated);
			if (pivot == null) {
				pivot = seated;
			}
		}
		// This is also the result for a car with no bogeys, since both lists are then empty.
		if (stillOff.size() == updated.size()) {
			BogeyEditTrace.refuse(train, "bogey rerail, no bogey has an acceptable seat");
			return BogeyRerail.NONE;
		}

		org.joml.Vector3d gap = seatGap(sub, train, pivot);
		if (gap == null || gap.length() > EASE_MAX_GAP) {
			BogeyEditTrace.refuse(train, "bogey rerail, pivot gap "
					+ (gap == null ? "null" : gap.length()));
			return BogeyRerail.NONE;
		}

		// A NONE here also clears EASING, so an ease that loses a follower does not leave stale
		// state.
		String follower = followerOutOfReach(sub, train, updated, stillOff, pivot, gap);
		if (follower != null) {
			EASING.remove(train.id());
			BogeyEditTrace.refuse(train, "bogey rerail, follower " + follower);
			return BogeyRerail.NONE;
		}

		boolean aligned = steerSeatedPlates(train, updated, stillOff);
		boolean standing = SubLevelData.isUpright(sub, BOGEY_SEAT_UPRIGHT);
		// Yaw between the car's facing and the pivot rail's axis; it must be at most 6 degrees to
		// finish.
		double yawOff = SubLevelData.axisDiffDeg(SubLevelData.of(SableTrainSpawner.currentFacing(sub, train.car())),
				SubLevelData.of(pivot.rail().forward()));
		if (gap.length() > EASE_DONE_GAP || !aligned || !standing
				|| yawOff > COMMIT_YAW_DEGREES) {
			// Not there yet: nudge the body one step closer and keep easing.
			int walked = stepCount(EASING, train.id()) + 1;
			// Unlike the walk, this check is strict, so up to 60 ease steps are written before
			// giving up.
			if (walked > MAX_TICKS) {
				GAVE_UP.put(train.id(), level.getGameTime());
				BogeyEditTrace.phase(train, "gaveup", "easing ran out, gap " + gap.length());
				abort(train);
				return BogeyRerail.NONE;
			}
			EASING.put(train.id(), new Step(walked, level.getGameTime()));
			BogeyEditTrace.phase(train, "easing", String.format(
					"step %d, gap %.3f (x %.3f y %.3f z %.3f), plates aligned %s, yaw off %.1f, body y %.3f",
					walked, gap.length(), gap.x, gap.y, gap.z, aligned, yawOff,
					sub.logicalPose().position().y()) + easeProbe(sub, train, pivot));
			easeBody(level, train, sub, pivot, gap);
			return BogeyRerail.EASING;
		}

		// One last step on the finishing tick. With a gap of at most 0.05, MIN_STEP divided by the
		// gap is at least 1, so the whole remaining gap is closed.
		easeBody(level, train, sub, pivot, gap);
		traceSeatGaps(sub, train, updated, stillOff);

		boolean trackless = train.isTrackless();
		if (trackless) {
			// A trackless car has no bogey rails yet, so rebuild it from a scan along the pivot rail.
			java.util.List<net.minecraft.core.BlockPos> offTrack = new java.util.ArrayList<>();
			SableTrain.Car relocated = SubLevelSplitWatcher.buildCarFromSubLevelScan(level, sub,
					pivot.rail().forward(), new java.util.ArrayList<>(), null, null, null, offTrack);
			if (relocated == null) {
				EASING.remove(train.id());
				BogeyEditTrace.refuse(train, "bogey rerail, trackless car found no rail to take");
				return BogeyRerail.NONE;
			}
			train.relocate(relocated);
			// Positions the scan reported as off track are marked on the relocated car.
			for (net.minecraft.core.BlockPos pos : offTrack) {
				train.markBogeyOffTrack(pos);
			}
		} else {
			// Seated bogeys get their new rail; bogeys without a seat keep their previous entry.
			train.setBogeys(updated);
		}
		train.setDerailed(false, null);
		EASING.remove(train.id());
		CartLifecycle.fire(train, CartEvent.REERAILED);
		RerailBalance.noteAutoRerail(train, level.getGameTime());
		BogeyEditTrace.seated(train);
		BogeyEditTrace.watchSeat(train, trackless ? "ease from trackless" : "ease");
		return BogeyRerail.SEATED;
	}

	/**
	 * Returns a reason for the first non-pivot bogey that would be left off rail, or null if all
	 * fit. The pivot gap is taken from each follower's gap, the part along the follower's rail is
	 * removed, and over 0.2 fails. Example: follower gap (0.6, 0, 0) minus pivot gap (0.5, 0, 0)
	 * on a rail along z leaves 0.1, which passes.
	 */
	@Nullable
	private static String followerOutOfReach(ServerSubLevel sub, SableTrain train,
			java.util.List<SableTrain.Bogey> updated, java.util.List<BlockPos> stillOff,
			SableTrain.Bogey pivot, org.joml.Vector3d pivotGap) {
		for (SableTrain.Bogey bogey : updated) {
			// Comparing by identity works because pivot is the same object that was added to
			// updated.
			if (bogey == pivot) {
				continue;
			}
			org.joml.Vector3d far = stillOff.contains(bogey.localPos()) ? null : seatGap(sub, train, bogey);
			if (far == null) {
				return bogey.localPos().toShortString() + " has no seat";
			}

			// What would remain of this bogey's gap once the pivot's gap is closed.
			far.sub(pivotGap);

			Vec3 tangent = bogey.rail().forward();
			double along = far.x * tangent.x + far.y * tangent.y + far.z * tangent.z;
			far.sub(tangent.x * along, tangent.y * along, tangent.z * along);
			if (far.length() > 0.2) {
				return bogey.localPos().toShortString()
						+ String.format(" would be %.3f off", far.length());
			}
		}
		return null;
	}

	/**
	 * A swing starts only when the needed turn is at most 35 degrees; one already under way
	 * continues beyond that.
	 */
	private static final double SWING_ACQUIRE_DEGREES = 35.0;

	private static final double SWING_DONE_DEGREES = 0.75;

	private static final double SWING_GAIN = 0.3;

	private static final double SWING_MIN_STEP_DEGREES = 0.5;

	private static final double SWING_MAX_STEP_DEGREES = 4.0;

	/**
	 * Needs exactly one on-track bogey as the pivot; a second one stops the swing. It turns the
	 * body about the pivot anchor so the farthest ready loose bogey moves toward its own nearby
	 * seat, or toward the point one arm length along the pivot's rail. Returns true when it moved
	 * the body this call. At the end it returns true only while the loose plate is still turning.
	 */
	public static boolean swingOntoRail(net.minecraft.server.level.ServerLevel level, ServerSubLevel sub,
			SableTrain train) {
		SableTrain.Bogey pivot = null;
		for (SableTrain.Bogey bogey : train.car().bogeys()) {
			if (train.isBogeyOffTrack(bogey.localPos())) {
				continue;
			}
			if (pivot != null) {
				return stopSwing(train);
			}
			pivot = bogey;
		}
		if (pivot == null || pivot.rail() == null || heldFromOutside(level, sub)) {
			return stopSwing(train);
		}
		Long gaveUp = GAVE_UP.get(train.id());
		// Inside the cooldown it returns without clearing SWINGING.
		if (gaveUp != null && level.getGameTime() - gaveUp < RETRY_COOLDOWN_TICKS) {
			return false;
		}
		if (!SubLevelData.atRest(sub, LoconauticsConfig.AUTO_RERAIL_MAX_SPEED.get())) {
			return stopSwing(train);
		}

		org.joml.Vector3d anchor = sub.logicalPose().transformPosition(
				new org.joml.Vector3d(SableTrainDriver.pivotLocalAnchor(sub, train.car(), pivot)),
				new org.joml.Vector3d());
		// Pick the ready off-track bogey farthest from the pivot, measured flat.
		SableTrain.Bogey loose = null;
		org.joml.Vector3d arm = null;
		for (SableTrain.Bogey bogey : train.car().bogeys()) {
			if (!train.isBogeyOffTrack(bogey.localPos())
					|| !train.bogeyRerailReady(bogey.localPos(), MAX_TICKS)) {
				continue;
			}
			org.joml.Vector3d world = SubLevelData.worldOfOffset(sub, bogey.localPos()).sub(anchor);
			world.y = 0.0;
			if (arm == null || world.lengthSquared() > arm.lengthSquared()) {
				loose = bogey;
				arm = world;
			}
		}
		// arm is null exactly when loose is null, so the length check cannot dereference null.
		if (loose == null || arm.length() < 1.0) {
			return stopSwing(train);
		}

		RailCarriage own = SableTrainSpawner.acceptableSeatFor(level, sub, loose,
				train.car().carriage().forward(), null, EASE_MAX_GAP);
		if (own != null) {
			LandingGap ownGap = landingGap(sub, train, new SableTrain.Bogey(loose.localPos(), own));
			// A loose bogey that is already within the gentle landing limits of its own seat needs
			// no swing.
			if (ownGap != null && ownGap.gentle()) {

				return stopSwing(train);
			}
		}
		RailCarriage target = own != null ? own : railAlongPivot(pivot.rail(), anchor, arm);
		org.joml.Vector3d seat = target == null ? null : target.center();
		if (seat == null) {
			return stopSwing(train);
		}
		org.joml.Vector3d toSeat = new org.joml.Vector3d(seat).sub(anchor);
		toSeat.y = 0.0;
		// A seat directly above or below the anchor gives no horizontal direction to turn toward.
		if (toSeat.lengthSquared() < 1.0e-6) {
			return stopSwing(train);
		}

		// Both vectors are horizontal, so the full rotation is a turn about the vertical axis.
		org.joml.Quaterniond full = new org.joml.Quaterniond()
				.rotateTo(new org.joml.Vector3d(arm).normalize(), toSeat.normalize());
		double angle = Math.toDegrees(full.angle());
		if (angle > SWING_ACQUIRE_DEGREES && !SWINGING.containsKey(train.id())) {
			return false;
		}

		boolean plateAligned = GhostWheelBodies.alignToRail(train, loose.localPos(), target.chordFrameQuaternion());
		if (angle <= SWING_DONE_DEGREES) {
			SWINGING.remove(train.id());
			return !plateAligned;
		}

		// The limit check is strict: up to 60 swing steps are taken, then the cooldown starts and
		// the loose plate's alignment is cleared.
		int swung = SWINGING.getOrDefault(train.id(), 0) + 1;
		if (swung > MAX_TICKS) {
			GAVE_UP.put(train.id(), level.getGameTime());
			GhostWheelBodies.clearAlign(train, loose.localPos());
			return stopSwing(train);
		}
		SWINGING.put(train.id(), swung);
		// Example: 20 degrees needed gives 6, capped to 4, so slerp fraction 0.2. With 1 degree
		// needed, 0.3 is raised to 0.5, fraction 0.5.
		double step = Math.min(SWING_MAX_STEP_DEGREES,
				Math.max(SWING_MIN_STEP_DEGREES, angle * SWING_GAIN));
		org.joml.Quaterniond turn = new org.joml.Quaterniond()
				.slerp(full, Math.min(1.0, step / angle)).normalize();
		org.joml.Vector3d from = new org.joml.Vector3d(sub.logicalPose().position());
		org.joml.Quaterniond fromQ = new org.joml.Quaterniond(sub.logicalPose().orientation());
		// Rotating the body's position about the anchor keeps the pivot bogey where it is.
		org.joml.Vector3d to = turn.transform(new org.joml.Vector3d(from).sub(anchor)).add(anchor);
		org.joml.Quaterniond toQ = new org.joml.Quaterniond(turn).mul(fromQ).normalize();
		// Non-finite results stop the swing without writing any pose.
		if (!isFinite(to) || !isFinite(toQ)) {
			return stopSwing(train);
		}
		SableTrainSpawner.writePose(level, sub, to, toQ);
		GhostWheelBodies.carryWheels(train, from, fromQ, to, toQ);
		return true;
	}

	private static boolean stopSwing(SableTrain train) {
		SWINGING.remove(train.id());
		return false;
	}

	/**
	 * Seeds a new carriage at the pivot rail's seed point and runs it for one tick at a speed
	 * equal to the arm length. The sign comes from the horizontal dot product of the rail heading
	 * and the arm. Returns null if the carriage cannot be seeded or reaches the end of the track.
	 */
	@Nullable
	private static RailCarriage railAlongPivot(RailCarriage pivotRail, org.joml.Vector3d anchor,
			org.joml.Vector3d arm) {
		RailCarriage walker = RailCarriage.seededAt(pivotRail.seedPoint(), pivotRail.graph(),
				pivotRail.upNormal(), 1.0, 0.0);
		if (walker == null) {
			return null;
		}
		// Walk the pivot's rail by the arm length, in the direction the arm points.
		Vec3 fwd = walker.forward();
		double sign = fwd.x * arm.x + fwd.z * arm.z >= 0.0 ? 1.0 : -1.0;
		walker.setSpeed(sign * arm.length());
		walker.tick();
		walker.setSpeed(0.0);
		return walker.reachedEnd() ? null : walker;
	}

	record LandingGap(double lateral, double vertical) {
		/**
		 * Gentle means within the commit lateral limit and at most 0.5 blocks vertically.
		 */
		boolean gentle() {
			return lateral <= COMMIT_LATERAL && vertical <= 0.5;
		}
	}

	@Nullable
	static LandingGap landingGap(ServerSubLevel sub, SableTrain train, SableTrain.Bogey bogey) {
		org.joml.Vector3d gap = seatGap(sub, train, bogey);
		if (gap == null) {
			return null;
		}
		Vec3 up = bogey.rail().upNormal();
		double vertical = up == null ? 0.0 : gap.x * up.x + gap.y * up.y + gap.z * up.z;
		return new LandingGap(
				Math.sqrt(Math.max(0.0, gap.lengthSquared() - vertical * vertical)), Math.abs(vertical));
	}

	@Nullable
	static org.joml.Vector3d seatGap(ServerSubLevel sub, SableTrain train, SableTrain.Bogey pivot) {
		org.joml.Vector3d railPoint = pivot.rail().center();
		if (railPoint == null) {
			return null;
		}
		org.joml.Vector3d anchor = sub.logicalPose().transformPosition(
				new org.joml.Vector3d(SableTrainDriver.pivotLocalAnchor(sub, train.car(), pivot)),
				new org.joml.Vector3d());
		org.joml.Vector3d gap = new org.joml.Vector3d(railPoint).sub(anchor);

		// Only the part across the rail counts; along-track offset is free.
		Vec3 tangent = pivot.rail().forward();
		double along = gap.x * tangent.x + gap.y * tangent.y + gap.z * tangent.z;
		gap.sub(tangent.x * along, tangent.y * along, tangent.z * along);
		return isFinite(gap) ? gap : null;
	}

	/**
	 * True when any seat lies on the same graph object and the same edge as the body hit, with the
	 * two nodes in either order.
	 */
	private static boolean onSeatEdge(SableTrainSpawner.TrackHit bodyHit,
			List<SableTrainSpawner.BogeySeat> seats) {
		var body = bodyHit.location();
		for (SableTrainSpawner.BogeySeat seat : seats) {
			var at = seat.hit().location();
			if (at.graph == body.graph && (at.edge.getFirst().equals(body.edge.getFirst())
					&& at.edge.getSecond().equals(body.edge.getSecond()) || at.edge.getFirst()
							.equals(body.edge.getSecond())
							&& at.edge.getSecond().equals(body.edge.getFirst()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Diagnostic only: logs the remaining gap of every seated bogey once an ease has finished.
	 */
	private static void traceSeatGaps(ServerSubLevel sub, SableTrain train,
			java.util.List<SableTrain.Bogey> updated, java.util.List<BlockPos> stillOff) {
		StringBuilder gaps = new StringBuilder();
		for (SableTrain.Bogey bogey : updated) {
			if (stillOff.contains(bogey.localPos()) || bogey.rail() == null) {
				continue;
			}
			org.joml.Vector3d gap = seatGap(sub, train, bogey);
			gaps.append(' ').append(bogey.localPos().toShortString()).append('=')
					.append(gap == null ? "null" : String.format("%.3f", gap.length()));
		}
		LoconauticsConstants.TRACE.warn("[rerailwire] ease seated car {} gaps{} stillOff {}",
				train.id(), gaps, stillOff.size());
	}

	/**
	 * Diagnostic suffix for the easing log line; it does not change any state.
	 */
	private static String easeProbe(ServerSubLevel sub, SableTrain train, SableTrain.Bogey pivot) {
		org.joml.Vector3d anchor = SubLevelData.worldOf(sub,
				new org.joml.Vector3d(SableTrainDriver.pivotLocalAnchor(sub, train.car(), pivot)));
		org.joml.Vector3d bogey = SubLevelData.worldOfOffset(sub, pivot.localPos());
		org.joml.Vector3d rail = pivot.rail().center();
		Vec3 fwd = pivot.rail().forward();
		org.joml.Vector3d gap = rail == null ? new org.joml.Vector3d()
				: new org.joml.Vector3d(rail).sub(anchor);
		return String.format(
				" | body %.4f %.4f %.4f anchor %.4f %.4f %.4f bogeyWorld %.4f %.4f %.4f "
						+ "rail %.4f %.4f %.4f tangent %.3f %.3f %.3f gapAlongTangent %.4f reachedEnd %s",
				sub.logicalPose().position().x(), sub.logicalPose().position().y(), sub.logicalPose().position().z(),
				anchor.x, anchor.y, anchor.z, bogey.x, bogey.y, bogey.z,
				rail == null ? 0 : rail.x, rail == null ? 0 : rail.y, rail == null ? 0 : rail.z,
				fwd.x, fwd.y, fwd.z, gap.x * fwd.x + gap.y * fwd.y + gap.z * fwd.z,
				pivot.rail().reachedEnd());
	}

	/**
	 * Moves the body toward the pivot seat in one step. Example: gap 2.0 gives fraction 0.35, a
	 * move of 0.7, capped to 0.4; gap 0.1 gives fraction 0.5, a move of 0.05. The 1e-9 floor
	 * avoids dividing by zero.
	 */
	private static void easeBody(net.minecraft.server.level.ServerLevel level, SableTrain train,
			ServerSubLevel sub, SableTrain.Bogey pivot, org.joml.Vector3d gap) {
		double length = gap.length();
		double step = Math.min(1.0, Math.max(MIN_STEP / Math.max(length, 1.0e-9), STEP_GAIN));
		org.joml.Vector3d move = new org.joml.Vector3d(gap).mul(step);
		if (move.length() > MAX_STEP) {
			move.mul(MAX_STEP / move.length());
		}

		// Turn about the pivot toward the rail heading and partly back to upright, then shift.
		org.joml.Vector3d from = new org.joml.Vector3d(sub.logicalPose().position());
		org.joml.Quaterniond q = new org.joml.Quaterniond(sub.logicalPose().orientation());
		// Full rotation taking the body's up vector to world up; only 30% of it is applied per
		// step.
		org.joml.Quaterniond upright = new org.joml.Quaterniond()
				.rotationTo(SubLevelData.up(sub), new org.joml.Vector3d(0, 1, 0));
		org.joml.Quaterniond turn = new org.joml.Quaterniond(headingTurn(sub, train, pivot))
				.mul(new org.joml.Quaterniond().slerp(upright, TURN_GAIN)).normalize();

		org.joml.Vector3d anchor = SubLevelData.worldOf(sub,
				new org.joml.Vector3d(SableTrainDriver.pivotLocalAnchor(sub, train.car(), pivot)));
		org.joml.Quaterniond nextQ = new org.joml.Quaterniond(turn).mul(q).normalize();
		// Rotating about the anchor before adding move means the pivot anchor shifts by exactly
		// move.
		org.joml.Vector3d next = turn.transform(new org.joml.Vector3d(from).sub(anchor)).add(anchor).add(move);
		if (!isFinite(next) || !isFinite(nextQ)) {
			return;
		}
		SableTrainSpawner.writePose(level, sub, next, nextQ);
		// HELD records the written pose so holdApproach can pin the body to it until the next
		// step.
		HELD.put(train.id(), new Held(new org.joml.Vector3d(next), new org.joml.Quaterniond(nextQ)));
		GhostWheelBodies.carryWheels(train, from, q, next, nextQ);
	}

	/**
	 * Yaw-only step from the car's flat facing toward the nearer end of the pivot rail. Example:
	 * 10 degrees off gives max(min(10, 0.5), 3) = 3 degrees. At 0.2 degrees off, the step is 0.2,
	 * so small errors close fully without overshoot. Flat vectors that are near zero give no turn.
	 */
	private static org.joml.Quaterniond headingTurn(ServerSubLevel sub, SableTrain train, SableTrain.Bogey pivot) {
		Vec3 facing = SableTrainSpawner.currentFacing(sub, train.car());
		Vec3 rail = pivot.rail().forward();
		org.joml.Vector3d f = new org.joml.Vector3d(facing.x, 0, facing.z);
		org.joml.Vector3d r = new org.joml.Vector3d(rail.x, 0, rail.z);
		if (f.lengthSquared() < 1.0e-9 || r.lengthSquared() < 1.0e-9) {
			return new org.joml.Quaterniond();
		}
		f.normalize();
		r.normalize();
		// Rails have no direction, so turn toward whichever end is nearer.
		if (f.dot(r) < 0.0) {
			r.negate();
		}
		org.joml.Quaterniond full = new org.joml.Quaterniond().rotationTo(f, r);
		double angle = Math.toDegrees(full.angle());
		if (angle < 1.0e-3) {
			return new org.joml.Quaterniond();
		}
		double stepDeg = Math.min(SWING_MAX_STEP_DEGREES, Math.max(Math.min(angle, SWING_MIN_STEP_DEGREES),
				angle * SWING_GAIN));
		return new org.joml.Quaterniond().slerp(full, Math.min(1.0, stepDeg / angle)).normalize();
	}

	private static Error worstError(net.minecraft.server.level.ServerLevel level, ServerSubLevel sub,
			SableTrain train, List<SableTrainSpawner.BogeySeat> seats, SableTrainSpawner.SeatPose landing) {
		Vec3 carFacing = SableTrainSpawner.currentFacing(sub, train.car());
		Error worst = new Error(0, 0, 0);
		for (SableTrainSpawner.BogeySeat seat : seats) {
			worst = worst.worse(errorOf(level, sub, seat, landing, carFacing));
		}
		return worst;
	}

	/**
	 * Lateral is the horizontal distance from the seat's world point to the bogey's landing
	 * target. Vertical adds the track profile's settle sink first. Yaw compares the bogey's facing
	 * with the rail axis.
	 */
	private static Error errorOf(net.minecraft.server.level.ServerLevel level, ServerSubLevel sub,
			SableTrainSpawner.BogeySeat seat, SableTrainSpawner.SeatPose landing, Vec3 carFacing) {
		org.joml.Vector3d target = seatedBogeyWorld(sub, landing, seat.bogey());
		org.joml.Vector3d world = seat.world();
		double sink = TrackProfile.ofBogey(level.getBlockState(sub.getPlot().getCenterBlock().offset(
				seat.bogey().localPos()))).settleSink();
		double vertical = Math.abs((world.y + sink) - target.y);
		double lateral = Math.hypot(world.x - target.x, world.z - target.z);
		double yaw = SubLevelData.axisDiffDeg(
				SubLevelData.of(SableTrainSpawner.bogeyFacing(level, sub, seat.bogey(), carFacing)),
				SubLevelData.of(seat.rail().forward()));
		return new Error(lateral, vertical, yaw);
	}

	private static boolean canAcquire(net.minecraft.server.level.ServerLevel level, ServerSubLevel sub,
			SableTrain train, List<SableTrainSpawner.BogeySeat> seats, SableTrainSpawner.SeatPose landing,
			Error worst) {

		// Acquire also needs a clear line from every seat to its landing target.
		return worst.lateral() <= ACQUIRE_LATERAL && worst.vertical() <= ACQUIRE_VERTICAL
				&& worst.yawDegrees() <= ACQUIRE_YAW_DEGREES && !anyViewBlocked(level, sub, seats, landing);
	}

	private static boolean anyViewBlocked(net.minecraft.server.level.ServerLevel level, ServerSubLevel sub,
			List<SableTrainSpawner.BogeySeat> seats, SableTrainSpawner.SeatPose landing) {
		for (SableTrainSpawner.BogeySeat seat : seats) {
			org.joml.Vector3d target = seatedBogeyWorld(sub, landing, seat.bogey());
			org.joml.Vector3d world = seat.world();
			if (viewBlocked(level, new Vec3(world.x, world.y, world.z),
					new Vec3(target.x, target.y, target.z))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns where the bogey block center would be in world space with the body at the landing
	 * pose. It swaps the landing orientation into the live pose object and transforms through it.
	 * The real orientation must be restored before anything else reads that pose.
	 */
	private static org.joml.Vector3d seatedBogeyWorld(ServerSubLevel sub, SableTrainSpawner.SeatPose seat,
			SableTrain.Bogey bogey) {
		BlockPos plotPos = sub.getPlot().getCenterBlock().offset(bogey.localPos());
		org.joml.Vector3d local = new org.joml.Vector3d(plotPos.getX() + 0.5, plotPos.getY() + 0.5,
				plotPos.getZ() + 0.5);
		// Borrow the live pose with the landing orientation swapped in, then restore it.
		dev.ryanhcode.sable.companion.math.Pose3d pose = sub.logicalPose();
		org.joml.Quaterniond keepOrient = new org.joml.Quaterniond(pose.orientation());
		pose.orientation().set(seat.orient());
		org.joml.Vector3d rotated = pose.transformPosition(local, new org.joml.Vector3d());
		pose.orientation().set(keepOrient);
		return rotated.sub(pose.position()).add(seat.origin());
	}

	/**
	 * Steers every seated plate without stopping at the first that is not aligned, so each plate
	 * advances on each call.
	 */
	private static boolean steerSeatedPlates(SableTrain train, List<SableTrain.Bogey> updated,
			List<BlockPos> stillOff) {
		boolean aligned = true;
		for (SableTrain.Bogey bogey : updated) {
			if (!stillOff.contains(bogey.localPos()) && bogey.rail() != null && !GhostWheelBodies
					.alignToRail(train, bogey.localPos(), bogey.rail().chordFrameQuaternion())) {
				aligned = false;
			}
		}
		return aligned;
	}

	private static boolean steerPlates(SableTrain train, List<SableTrainSpawner.BogeySeat> seats) {
		boolean aligned = true;
		for (SableTrainSpawner.BogeySeat seat : seats) {

			if (!GhostWheelBodies.alignToRail(train, seat.bogey().localPos(), seat.rail().chordFrameQuaternion())) {
				aligned = false;
			}
		}
		return aligned;
	}

	private static boolean viewBlocked(net.minecraft.server.level.ServerLevel level, Vec3 from, Vec3 to) {
		// Points less than one block apart are never blocked. The clip tests block colliders and
		// ignores fluids.
		if (from.distanceToSqr(to) < 1.0) {
			return false;
		}
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, CollisionContext.empty()));

		// A hit close to the target is the rail block itself, not an obstruction.
		return hit.getType() == HitResult.Type.BLOCK
				&& hit.getLocation().distanceToSqr(to) > 1.5 * 1.5;
	}

	/**
	 * Walks the body toward the landing pose. Position moves by the same fraction as in easeBody;
	 * orientation slerps 30% of the way with no cap. Example: gap 3 gives 1.05, capped to 0.4; a
	 * gap of zero snaps to the landing origin.
	 */
	private static void stepBody(net.minecraft.server.level.ServerLevel level, SableTrain train,
			ServerSubLevel sub, SableTrainSpawner.SeatPose seat) {
		org.joml.Vector3d pos = new org.joml.Vector3d(sub.logicalPose().position());
		org.joml.Quaterniond q = new org.joml.Quaterniond(sub.logicalPose().orientation());

		double gap = pos.distance(seat.origin());
		org.joml.Vector3d next = gap <= 1.0e-9 ? new org.joml.Vector3d(seat.origin())
				: pos.lerp(seat.origin(), Math.min(1.0, Math.max(MIN_STEP / gap, STEP_GAIN)),
						new org.joml.Vector3d());
		org.joml.Quaterniond nextQ = q
				.slerp(new org.joml.Quaterniond(seat.orient()), TURN_GAIN, new org.joml.Quaterniond())
				.normalize();

		// When the gap is at most MAX_STEP, the step never moves more than the gap itself, so no
		// cap is needed.
		if (gap > MAX_STEP) {
			org.joml.Vector3d capped = new org.joml.Vector3d(next).sub(pos);
			double moved = capped.length();
			if (moved > MAX_STEP) {
				next = new org.joml.Vector3d(pos).add(capped.mul(MAX_STEP / moved));
			}
		}

		// Non-finite poses are skipped, so neither the body nor HELD changes on that tick.
		if (!isFinite(next) || !isFinite(nextQ)) {
			return;
		}
		SableTrainSpawner.writePose(level, sub, next, nextQ);
		HELD.put(train.id(), new Held(new org.joml.Vector3d(next), new org.joml.Quaterniond(nextQ)));
		GhostWheelBodies.carryWheels(train, pos, q, next, nextQ);
	}

	private static boolean isFinite(org.joml.Vector3d v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	private static boolean isFinite(org.joml.Quaterniond q) {
		return Double.isFinite(q.x) && Double.isFinite(q.y) && Double.isFinite(q.z) && Double.isFinite(q.w);
	}
}
