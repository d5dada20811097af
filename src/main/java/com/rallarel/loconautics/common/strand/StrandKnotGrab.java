package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.LoconauticsConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Drags a single strand knot around: the knot follows the player's gaze, the other points
 * swing under gravity with damping, and distance constraints keep each segment at its length
 * from when the grab began.
 *
 * <p>Released whenever the request is stopped, the player is gone, moves out of reach, or the
 * strand's point count changes.
 */
public final class StrandKnotGrab {
	private static final double GRAVITY = 9.8;
	/** Per-tick velocity retention for the free points. */
	private static final double DAMPING = 0.92;
	/** How far a point's previous position is pulled toward its pushed-out position on contact,
	 *  removing that much of its velocity. */
	private static final double CONTACT_GRIP = 0.7;
	/** Extra distance past the player's block interaction range before the grab is released. */
	private static final double REACH_SLACK = 4;
	/** Fraction of each side's total segment length the goal may be away from that side's pin. */
	private static final double TAUT = 0.999;
	/** Constraint sweeps before collision. */
	private static final int ITERATIONS = 12;
	/** Constraint sweeps after the first collision pass. */
	private static final int AFTER_COLLISION_ITERATIONS = 3;

	/** Latest client request. */
	private record Request(UUID player, int index, float range) { }
	/**
	 * Read once per tick into a local, so one tick always works with a single consistent request.
	 */
	private volatile Request request;

	private volatile boolean engaged;
	private int index;
	/**
	 * rest[i] is the length of segment i to i+1, captured in begin. Its length must stay
	 * points.size() - 1, or the tick finishes the grab.
	 */
	private double[] rest = new double[0];
	private final List<Vector3d> previous = new ArrayList<>();
	/** Ticks the trace is kept after a release; set to {@link #TRACE_TICKS} on release. */
	public static final int TRACE_TICKS = 100;
	public int traceTicks;

	/** True when nothing is requested and no grab is engaged. */
	public boolean idle() {
		return request == null && !engaged;
	}

	/** Whether the grab is currently shaping the strand. */
	public boolean engaged() {
		return engaged;
	}

	public void request(UUID player, int index, float range) {
		// First come, first served until released.
		Request current = this.request;
		// While one player holds the request, others are ignored. The holder may still update
		// index and range.
		if (current != null && !current.player().equals(player)) return;
		// Range is clamped to 1..5 blocks, so 8 becomes 5 and 0.2 becomes 1.
		this.request = new Request(player, index, Mth.clamp(range, 1, 5));
	}

	/** Owner-only, mirroring {@link #request} — a stop from one player never cancels somebody
	 *  else's grab. */
	public void stop(UUID player) {
		Request current = this.request;
		if (current != null && current.player().equals(player)) {
			this.request = null;
		}
	}

	/** Forgets the request and disengages. */
	public void reset() {
		request = null;
		engaged = false;
	}

	/**
	 * One simulation step. {@code points} is the strand in world space; {@code pinStart}/
	 * {@code pinEnd}, when non-null, are the world-space positions the first and last points are
	 * held at; null means that end is free. Points are mutated in place.
	 *
	 * <p>Returns true when an engaged grab is released.
	 */
	public boolean tickAndReportRelease(ServerLevel serverLevel, List<Vector3d> points, @Nullable Vector3d pinStart, @Nullable Vector3d pinEnd, double dt, double radius) {
		Request req = request;
		Player player = req == null ? null : serverLevel.getPlayerByUUID(req.player());
		if (req == null || player == null || !player.isAlive() || player.isSpectator()) {
			// Every case except a missing request is reported as "player gone", including a dead
			// or spectating player.
			String reason = req == null ? "stop requested" : "player gone";
			return finish(reason);
		}
		// If begin refuses the index, the request is dropped without reporting a release, because
		// nothing was engaged.
		if (!engaged && !begin(points, req.index())) {
			request = null;
			return false;
		}

		// Both rest and previous are per-point snapshots, so a change in point count invalidates
		// them.
		if (rest.length != points.size() - 1) return finish("point count changed");
		Vector3d grabbed = points.get(index);
		double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + REACH_SLACK;
		// Compared squared: a range of 4.5 gives reach 8.5, tested against 72.25.
		if (player.getEyePosition().distanceToSqr(grabbed.x, grabbed.y, grabbed.z) > reach * reach) {
			return finish("out of reach");
		}

		step(serverLevel, points, goal(player, req.range(), pinStart, pinEnd), pinStart, pinEnd, dt, radius);
		return false;
	}

	/** Common exit: logs the release reason when engaged and clears the state. Returns whether
	 *  a grab was engaged. */
	private boolean finish(String reason) {
		boolean was = engaged;
		if (was) {
			traceTicks = TRACE_TICKS;
			LoconauticsConstants.LOGGER.info("[knotgrab] released reason={} points={}", reason, previous.size());
		}
		request = null;
		engaged = false;
		previous.clear();
		return was;
	}

	private boolean begin(List<Vector3d> points, int knotIndex) {
		// Only interior knots can be grabbed, so a strand needs at least three points.
		if (knotIndex < 1 || knotIndex > points.size() - 2) return false;
		index = knotIndex;
		rest = new double[points.size() - 1];
		previous.clear();
		for (int i = 0; i < points.size(); i++) {
			previous.add(new Vector3d(points.get(i)));
			// Rest lengths come from the current shape, so segments keep their lengths from the
			// moment of the grab.
			if (i > 0) rest[i - 1] = points.get(i).distance(points.get(i - 1));
		}
		engaged = true;
		LoconauticsConstants.LOGGER.info("[knotgrab] engaged index={} points={}", knotIndex, points.size());
		return true;
	}

	private Vector3d goal(Player player, float range, @Nullable Vector3d pinStart, @Nullable Vector3d pinEnd) {
		Vec3 target = player.getEyePosition().add(player.getLookAngle().scale(range));
		Vector3d point = new Vector3d(target.x, target.y, target.z);

		// Total segment length on each side of the grabbed knot.
		double toStart = 0, toEnd = 0;
		for (int i = 0; i < rest.length; i++) {
			// Segment i joins points i and i+1, so segments below index lie on the start side.
			// With index 2 and rest {1, 1, 1, 1}, toStart = 2 and toEnd = 2.
			if (i < index) toStart += rest[i];
			else toEnd += rest[i];
		}
		// Two passes: clamping one side moves the point, so the other side is checked again.
		for (int pass = 0; pass < 2; pass++) {
			limit(point, pinStart, toStart);
			limit(point, pinEnd, toEnd);
		}
		return point;
	}

	/** Pulls {@code point} toward {@code pin} until it is within {@link #TAUT} of
	 *  {@code maxDist} from it. */
	private static void limit(Vector3d point, @Nullable Vector3d pin, double maxDist) {
		if (pin == null) return;
		// The limit is kept just short of full length: maxDist 2 becomes 1.998.
		maxDist *= TAUT;
		double dist = point.distance(pin);
		// The tiny-distance guard avoids dividing by a near-zero length.
		if (dist > maxDist && dist > 1.0E-9) {
			// Rescales the pin-to-point offset to maxDist while keeping its direction.
			point.sub(pin).mul(maxDist / dist).add(pin);
		}
	}

	private boolean fixed(int i, int last, @Nullable Vector3d pinStart, @Nullable Vector3d pinEnd) {
		return i == index || (i == 0 && pinStart != null) || (i == last && pinEnd != null);
	}

	private void step(ServerLevel level, List<Vector3d> points, Vector3d goal, @Nullable Vector3d pinStart, @Nullable Vector3d pinEnd, double dt, double radius) {
		int last = points.size() - 1;
		// With dt 0.05, fall is 9.8 × 0.0025 = 0.0245 blocks per step.
		double fall = GRAVITY * dt * dt;
		Vector3d velocity = new Vector3d();

		for (int i = 0; i <= last; i++) {
			Vector3d current = points.get(i);
			Vector3d preview = previous.get(i);
			// The grabbed knot counts as fixed, so it goes straight to the goal.
			if (fixed(i, last, pinStart, pinEnd)) {
				// Pinned points are placed exactly and carry no velocity.
				current.set(i == index ? goal : (i == 0 ? pinStart : pinEnd));
				preview.set(current);
			} else {
				// Verlet step: velocity is the position change since the last tick, damped to 92
				// percent.
				velocity.set(current).sub(preview).mul(DAMPING);
				preview.set(current);
				current.add(velocity.x, velocity.y - fall, velocity.z);
			}
		}

		// Relaxing can push points back into terrain, so a short relax follows the first collision
		// and a final collision pass has the last word.
		relax(points, ITERATIONS, pinStart, pinEnd);
		collide(level, points, radius);
		relax(points, AFTER_COLLISION_ITERATIONS, pinStart, pinEnd);
		collide(level, points, radius);
	}

	/** Pushes the strand's interior points out of terrain, damping their velocity on contact. */
	private void collide(ServerLevel level, List<Vector3d> points, double radius) {
		// First and last points are skipped. The grabbed knot is interior, so terrain can push it
		// off the goal.
		for (int i = 1; i < points.size() - 1; i++) {
			if (StrandCollision.pushOut(level, points.get(i), radius)) {
				// Moves previous 70 percent of the way to the pushed position, leaving 30 percent
				// of the implied velocity.
				previous.get(i).lerp(points.get(i), CONTACT_GRIP);
			}
		}
	}

	/** Distance constraints toward each segment's rest length; a fixed end stays put and the
	 *  other end takes the whole correction, free-free links split it equally. */
	private void relax(List<Vector3d> points, int iterations, @Nullable Vector3d pinStart, @Nullable Vector3d pinEnd) {
		int last = points.size() - 1;
		Vector3d difference = new Vector3d();
		for (int it = 0; it < iterations; it++) {
			for (int i = 0; i < last; i++) {
				boolean a = fixed(i, last, pinStart, pinEnd);
				boolean b = fixed(i + 1, last, pinStart, pinEnd);
				// When both ends are fixed, neither may move, so the segment is left as is.
				if (a && b) continue;
				Vector3d p1 = points.get(i), p2 = points.get(i + 1);
				p2.sub(p1, difference);
				double length = difference.length();
				if (length < 1.0E-9) continue;
				// Overshoot is a fraction of the current length. Length 1.5 with rest 1 gives 1/3,
				// and moving one end by a third of the difference brings the segment back to 1.0.
				double overshoot = (length - rest[i]) / length;
				if (a) p2.fma(-overshoot, difference);
				else if (b) p1.fma(overshoot, difference);
				else {
					// For two free ends, each end takes half the correction.
					p1.fma(overshoot * 0.5, difference);
					p2.fma(-overshoot * 0.5, difference);
				}
			}
		}
	}
}
