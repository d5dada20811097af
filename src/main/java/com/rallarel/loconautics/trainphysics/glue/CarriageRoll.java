package com.rallarel.loconautics.trainphysics.glue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.PoseTweak;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.coupling.CouplerTwist;
import com.rallarel.loconautics.trainphysics.spawn.WheelColliders;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class CarriageRoll {

	static final double WHEEL_LIFT_MAX_DEGREES = 20.0;
	static final double ROLL_UNGLUE_DEGREES = 12.0;
	static final double ROLL_SLOW_SPEED = 2.0;
	static final double ROLL_FAST_SPEED = 10.0;
	static final double SUSPENSION_LEAN_DEGREES = 2.0;

	/** Forgetting rules: any move, re-rail, ghosting, derail or removal
	 *  releases the car's roll state. */
	public static final CartStateStore STORE =
		new CartStateStore() {

			@Override
			public void forget(SableTrain train, java.util.UUID subId,
					CartEvent event) {
				// Any other event leaves the roll state in place.
				if (!clears(event)) return;
				// Trace only releases of entries that were actually held.
				if (STATE.containsKey(subId))
					LoconauticsConstants.TRACE.warn("[rocktrace] car={} motion state released by {}",
						subId.toString().substring(0, 8), event);
				CarriageRoll.release(subId);
			}
			@Override
			public void retain(java.util.Set<java.util.UUID> liveTrains,
					java.util.Set<java.util.UUID> liveSubs) {
				// Roll state is keyed by sub-level id, so only liveSubs decides what stays.
				CarriageRoll.retain(liveSubs);
			}
			@Override
			public String describe(java.util.UUID trainId, java.util.UUID subId) {
				// An empty string means nothing is held for this car.
				return STATE.containsKey(subId) || ROLLING_THIS_STEP.containsKey(subId)
					? "roll state held" : "";
			}
			/** Events that end a car's roll state. */
			@Override
			public boolean clears(CartEvent event) {
				return event.moved()
					|| event == CartEvent.REERAILED
					|| event == CartEvent.GHOSTED
					|| event == CartEvent.DERAILED
					|| event == CartEvent.REMOVED;
			}
		};

	private CarriageRoll() {
	}

	/** Top of the rail ribbon above the bogey's Y. */
	public static final double RAIL_TOP = 0.2836;

	/** Spring seat offset relative to the rail ribbon. */
	public static final double SEAT_DROP = 0.7163999999999999;

	/** Flange height above the rail top; a wheel lifted past it is clear of the rail. */
	public static final double FLANGE = 0.125;

	public static final double LIFT_RANGE = 4.0;

	/** y <= eps counts as no real lift. */
	public static final double LIFT_EPS = 0.02;

	/** Hysteresis ~0.2 degree on the sway sign. */
	public static final double PHI_EPS = Math.toRadians(0.2);

	/** Ticks a freshly begun rolling session counts as settling. */
	public static final long SETTLE_TICKS = 20L;

	/** Suspension natural frequency. */
	public static final double SUSPENSION_HZ = 1.2;

	/** Consecutive rolling steps an exit condition must hold before we let go. */
	public static final int UNGLUE_TICKS = 3;

	/** Margin past the hold angle before the slow-speed release. */
	public static final double FALL_MARGIN = Math.toRadians(5.0);

	public static final String LOCK_ARTICULATED = "articulated";
	private static final double MIN_GRAVITY = 0.5;
	/** How many ticks a held frame stays usable for the ride. */
	private static final long RIDE_TICKS = 3;
	/** Lock reasons recorded as a car's primary lock. Each entry is a value
	 *  {@link #lockReason(ServerSubLevel, SableTrain.Car, boolean, SableTrain)}
	 *  can return. */
	private static final java.util.Set<String> LASTING_LOCKS = java.util.Set.of(
		"docked", "monorail", "no_wheel_lift", "upside_down", "trackless", "pivot", "no_bogey"
	);

	/** Blocks under a bogey that lock the roll; checked in {@link #lockReason}. */
	public static final TagKey<Block> NO_WHEEL_LIFT =
		TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("loconautics", "no_wheel_lift"));

	/** Sustained-condition latch: a boolean gate only turns ON after it has held
	 *  for {@link #UNGLUE_TICKS} consecutive ticks, and turns OFF the instant it
	 *  fails. Counts at most once per game tick. */
	public static final class Hold {
		private int count;
		/**
		 * Starts at a value no game tick matches, so the first true call always counts.
		 */
		private long tick = Long.MIN_VALUE;

		public boolean update(boolean condition, long gameTime) {
			// One false call clears the streak. With the condition true at ticks 10, 11 and 12,
			// the latch first returns true at 12.
			if (!condition) { count = 0; tick = Long.MIN_VALUE; return false; }
			// A second call in the same tick does not add to the count.
			if (tick != gameTime) { count++; tick = gameTime; }
			return count >= UNGLUE_TICKS;
		}

		public void reset() { count = 0; tick = Long.MIN_VALUE; }
	}

	/** Levels the frame, steps and publishes the suspension lean, and returns
	 *  the level and leaned seats. */
	public static Seats seats(ServerSubLevel sub, SableTrain train, RollFrame frame,
							  double dt, boolean decayBlend) {
		// Creates the roll state if absent, unlike rollOf and rollById.
		Roll roll = of(sub.getUniqueId());
		PoseTweak.Applied level = frame.seatedLevel(sub, train, decayBlend);
		// The suspension is stepped before leaned() reads it, so the seats carry this step's lean.
		stepSuspension(roll, frame.half, dt);
		SuspensionLean.publish(sub, roll, frame.forward0,
			sub.getLevel().getGameTime());
		return new Seats(level, frame.leaned(sub, level, roll.suspension));
	}

	/** The frame, seats and contact solve cached at a given tick. */
	public record RollCache(RollFrame frame, PoseTweak.Applied level, PoseTweak.Applied seated,
							WheelSupports.Prepared prepared, long tick) {
	}

	/** One car's solved pose: the levelled frame, and the same after the
	 *  suspension lean is carried on top. */
	public record Seats(PoseTweak.Applied level, PoseTweak.Applied seated) {
	}

	/** Per-car roll state, keyed by sub-level id. */
	public static final class Roll {
		public volatile RollCache cache;

		public volatile boolean rolling;

		/** Last lock reason, or "none" while the car may roll. */
		public volatile String lock = "none";

		public volatile double phi;        // sway relative to the rail frame
		public volatile double omegaR;     // frame swing rate

		public volatile double heave;      // settling-frame lift above the rail ribbon
		public volatile double rise;       // carriage Y above the bogey reference
		public volatile double preUp;      // previous step's alongUp

		public volatile boolean preValid;
		/**
		 * Starts far in the past, so curveHeld is false until a window is set.
		 */
		public volatile long curveUntil = Long.MIN_VALUE / 2;  // curve hold ends
		public volatile double curveBase;
		public volatile boolean curveClamped;

		public volatile int side;          // sign of the last sway beyond the hysteresis band
		public volatile double lean;
		public volatile double offset;     // carriage centreline vs car-root lateral (world m)
		public volatile double height;     // hull centre above the wheel contacts (world m)
		public volatile double tip;        // last-step tipping angle
		public volatile double unglue;     // release angle in force

		public volatile double predicted;        // predicted wheel lift (m)
		public volatile double speed;            // speed the prediction was made for (m/s)
		public volatile double torque;
		public volatile double relief;
		public volatile double curvature;        // signed, combined track+imposed bend
		/** True once a real rail bend has been sensed. */
		public volatile boolean curvatureSeeded;
		public volatile double need;             // lateral demand fed to the suspension lean
		public volatile double gN;               // gravity along the frame's up (m/s^2)
		public volatile Vector3d axis = new Vector3d(0.0, 0.0, 1.0);
		public volatile Vector3d up = new Vector3d(0.0, 1.0, 0.0);

		/** Seat orientation the sway is measured against. */
		public volatile Quaterniond seat = new Quaterniond();
		public volatile double hingeK;
		public volatile double hingeI;
		public volatile double half;       // contact half-gauge
		public volatile double mass;

		/** The current lock reason if it is a lasting one, else null. */
		public volatile String primaryLock;

		/** Signed coupler torque about {@code axis}, N*m. */
		public volatile double couplerTorque;
		/** Signed coupler twist. */
		public volatile double couplerTwist;
		/** Smoothed suspension lean (rad), signed about the forward axis. */
		public volatile double suspension;
		/** Rate of change of the suspension lean. */
		public volatile double suspensionRate;
		/** Suspension lean last sent. */
		public volatile double suspensionSent;
		/** Tick {@link #suspensionSent} was recorded. */
		public volatile long suspensionSentTick = -1000L;

		/** Settling lasts until this tick. */
		public volatile long settleUntil;
		/** Game tick of the previous drive step. */
		public volatile long lastDriveTick = Long.MIN_VALUE;

		/** Per-wheel lift above the rail. */
		public volatile double[] y = new double[0];

		public volatile int lifted;

		/** Exit persistence: each exit condition must hold a few steps before
		 *  the car lets go. */
		public final Hold rolledOff = new Hold();
		public final Hold liftedOff = new Hold();

		/** True while the settle window set by beginStep is open. */
		public boolean settling(long gameTime) { return gameTime < settleUntil; }

		/** True inside a curve-hold window. */
		public boolean curveHeld(long gameTime) { return gameTime < curveUntil; }

		/** True when every wheel is lifted above LIFT_EPS. */
		public boolean allLifted() {
			double[] wheels = this.y;
			// A car with no wheel samples never counts as lifted.
			if (wheels.length == 0) return false;
			for (double wheel : wheels)
				if (wheel <= LIFT_EPS) return false;
			return true;
		}

		/** Strict per-wheel proof that the wheel edge is beyond the flange top. */
		public boolean allBeyondFlange() {
			double[] wheels = this.y;
			// Stricter than allLifted: each wheel must clear FLANGE (0.125), not just LIFT_EPS
			// (0.02).
			if (wheels.length == 0) return false;
			for (double wheel : wheels)
				if (wheel <= FLANGE) return false;
			return true;
		}
	}

	private static final ConcurrentHashMap<UUID, Roll> STATE = new ConcurrentHashMap<>();
	/** Cars marked as rolling this step; {@link #consumeRolling} takes the mark. */
	private static final ConcurrentHashMap<UUID, Boolean> ROLLING_THIS_STEP = new ConcurrentHashMap<>();

	public static Roll of(UUID id) {
		// Always returns an entry, creating one if needed; the lookups below never create.
		return STATE.computeIfAbsent(id, k -> new Roll());
	}

	/** Roll state of the sub-level, or null when none is held. */
	public static Roll rollOf(ServerSubLevel sub) {
		return sub == null ? null : STATE.get(sub.getUniqueId());
	}

	/** UUID twin of {@link #rollOf}. */
	public static Roll rollById(UUID id) {
		return id == null ? null : STATE.get(id);
	}

	/** Active primary lock reason for the car, or {@code null} when nothing is
		currently holding the lock. */
	public static String primaryLockOf(UUID id) {
		Roll roll = STATE.get(id);
		return roll == null ? null : roll.primaryLock;
	}

	public static boolean isRolling(UUID id) {
		Roll roll = STATE.get(id);
		return roll != null && roll.rolling;
	}

	/** True while the car rolls with every wheel lifted. */
	public static boolean wheelsLifted(UUID id) {
		Roll roll = STATE.get(id);
		return roll != null && roll.rolling && roll.allLifted();
	}

	public static void markRolling(UUID id) {
		ROLLING_THIS_STEP.put(id, Boolean.TRUE);
	}

	/** Takes the car's rolling mark; {@code true} if it was set. */
	public static boolean consumeRolling(UUID id) {
		// The mark lasts until taken, so a second call in a row returns false.
		return ROLLING_THIS_STEP.remove(id) != null;
	}

	/** First lock reason that applies, in priority order, or null when the
	 *  car may roll. */
	public static String lockReason(ServerSubLevel sub, SableTrain.Car group, boolean docked, SableTrain train) {
		// Order sets priority: an off-track bogey anywhere in the train wins over every per-car
		// reason.
		if (train.hasOffTrackBogey()) return "pivot";
		if (group.carriage() == null) return "trackless";
		if (docked) return "docked";
		List<SableTrain.Bogey> chain = group.chain();
		if (chain.isEmpty()) return "no_bogey";
		if (group.carriage().isOnMonorail()) return "monorail";
		for (SableTrain.Bogey bogey : chain)
			if (bogey.rail().isOnMonorail()) return "monorail";
		// Block checks use the car's own bogeys, not the whole chain.
		for (SableTrain.Bogey bogey : group.bogeys()) {
			// The block is read at the plot centre offset by the bogey's local position.
			BlockState state = sub.getLevel().getBlockState(sub.getPlot().getCenterBlock().offset(bogey.localPos()));
			if (state.is(NO_WHEEL_LIFT)) return "no_wheel_lift";
			if (WheelColliders.isUpsideDown(state)) return "upside_down";
		}
		// Articulation is checked last.
		String articulated = CouplerTwist.articulatedLock(sub.getUniqueId());
		if (articulated != null) return articulated;
		return null;
	}

	/** Whether enough gravity acts along the frame's up for the car to roll. */
	public static boolean hasGravity(double alongUp) {
		return alongUp >= MIN_GRAVITY;
	}

	/** Records the lock reason: the car rolls only without one, a lasting
		reason becomes {@link Roll#primaryLock}, and any lock resets the exit
		latches. */
	public static void noteLock(UUID id, String reason) {
		Roll roll = of(id);
		// Null is stored as "none", so the transition trace compares plain strings.
		String next = reason == null ? "none" : reason;
		if (!next.equals(roll.lock)) {
			LoconauticsConstants.TRACE.warn("[rocktrace] car={} lock {} -> {}", id.toString().substring(0, 8), roll.lock, next);
			roll.lock = next; // a repeated reason logs nothing
		}
		// Set on every call, even when the reason string did not change.
		roll.rolling = reason == null;
		// A reason outside LASTING_LOCKS still stops rolling but leaves primaryLock null.
		roll.primaryLock = (reason != null && LASTING_LOCKS.contains(reason))
			? reason : null;
		if (reason != null) {
			roll.rolledOff.reset();
			roll.liftedOff.reset();
		}
	}

	/** Cache the frame, both seats and the contact solve for this tick. */
	public static void hold(UUID id, RollFrame frame, Seats seats,
							WheelSupports.Prepared prepared, long now) {
		of(id).cache = new RollCache(frame, seats.level(), seats.seated(), prepared, now);
	}

	/** Only no_geometry and no_gravity fall back to the recently held frame. */
	public static RollCache ride(UUID id, String reason, long now) {
		// Any other reason returns null even if a fresh cache is held.
		if ("no_geometry".equals(reason) || "no_gravity".equals(reason))
			return heldFrame(id, now);
		return null;
	}

	/** The held cache, or null when missing or older than {@link #RIDE_TICKS}. */
	public static RollCache heldFrame(UUID id, long now) {
		Roll roll = STATE.get(id);
		RollCache held = roll == null ? null : roll.cache;
		// A cache taken at tick 100 serves through tick 103 and is dropped at 104.
		return held == null || now - held.tick() > RIDE_TICKS
			? null : held;
	}

	/** Drop only the activity flag so the next tick re-derives. */
	public static void pause(UUID id) {
		Roll roll = STATE.get(id);
		// The cache and latches stay, but the next beginStep sees rolling false and starts a fresh
		// session.
		if (roll != null) roll.rolling = false;
	}

	/** Starts a drive step; a new or interrupted session resets the side,
	 *  the settle window and the exit latches. */
	public static void beginStep(Roll roll, long gameTime) {
		// A gap of more than one tick counts as interrupted: last step 100, now 102, is fresh.
		boolean fresh = !roll.rolling || roll.lastDriveTick == Long.MIN_VALUE
			|| gameTime - roll.lastDriveTick > 1;
		roll.lastDriveTick = gameTime;
		if (fresh) {
			roll.settleUntil = gameTime + SETTLE_TICKS;
			roll.side = 0;
			roll.rolledOff.reset();
			roll.liftedOff.reset();
		}
	}

	/** Sway side with {@link #PHI_EPS} hysteresis: picked once the sway exceeds
	 *  it, flipped only on a clear opposite sway. */
	public static int updateSide(Roll roll, double phi) {
		int side = roll.side;
		if (side == 0) {
			// The side is only picked once the sway passes 0.2 degrees in either direction.
			if (Math.abs(phi) > PHI_EPS) side = phi > 0 ? 1 : -1;
		} else if (phi * side < -PHI_EPS) {
			side = -side;
		}
		roll.side = side;
		return side;
	}

	/** null reason == rollable, and {@code prepared} carries the contact solve. */
	public record Ready(String reason, WheelSupports.Prepared prepared) {
	}

	/** Whether this car could roll right now: the contact solve, or the reason
	 *  it cannot. */
	public static Ready rollReady(ServerSubLevel sub, SableTrain.Car car,
						  RollFrame frame, PoseTweak.Applied seated) {
		MassData md = sub.getMassTracker();
		// Any missing piece reports no_geometry before the contact solve is tried.
		if (frame == null || md == null || md.isInvalid() || RigidBodyHandle.of(sub) == null || car.chain().isEmpty())
			return new Ready("no_geometry", null);
		WheelSupports.Prepared prepared = WheelSupports.prepare(sub, car.chain(), frame, seated);
		if (prepared == null) return new Ready("no_geometry", null);
		// Gravity points down, so negating its dot with up gives a positive gN on an upright
		// frame.
		double gN = -DimensionPhysicsData.getGravity(sub.getLevel()).dot(frame.up);
		return !hasGravity(gN)
			? new Ready("no_gravity", null)
			: new Ready(null, prepared);
	}

	/** Signed rotation of body relative to seat about forward0, wrapped to
	 *  [-pi, pi]. */
	public static double twist(Quaterniond seat, Quaterniond body, Vector3d forward0) {
		// Relative rotation from seat to body. The twist about forward0 comes from its vector part
		// projected on that axis.
		Quaterniond r = new Quaterniond(seat).invert().mul(body);
		double p = r.x * forward0.x + r.y * forward0.y + r.z * forward0.z;
		double phi = 2.0 * Math.atan2(p, r.w);
		// Twice atan2 spans [-2pi, 2pi], so one wrap brings it back into [-pi, pi].
		if (phi > Math.PI) phi -= 2.0 * Math.PI;
		else if (phi < -Math.PI) phi += 2.0 * Math.PI;
		return phi;
	}

	/** Angle at which the car tips over its wheel line, less the cant. */
	public static double tippingAngle(double halfGauge, double offset, double height,
									  double lean, double cant) {
		// Height is floored at 1e-3 so a zero or negative height cannot flip the angle. Half gauge
		// 0.965, offset 0, height 1.5 gives atan2(0.965, 1.5), about 32.8 degrees, before the
		// cant.
		return Math.atan2(halfGauge - lean * offset, Math.max(height, 1e-3)) - cant;
	}

	/** Sway angle the roll holds up to. */
	public static double holdAngle() {
		return Math.toRadians(20.0);
	}

	/** Highest speed the car can take the given curvature at; unlimited on
		straight track or without usable geometry. */
	public static double safeCurveSpeed(Roll roll, double gN, double curvature, double share) {
		double k = Math.abs(curvature);
		// Near-straight track, a hull under 0.05 high or no half gauge imposes no limit.
		if (k < 1e-6 || roll.height < 0.05 || roll.half <= 0.0)
			return Double.POSITIVE_INFINITY;
		// Clamped at zero once the offset reaches the half gauge, so the square root stays real.
		double hold = Math.max(0.0, gN * (roll.half - Math.abs(roll.offset)));
		if (LoconauticsConfig.DERAIL_ON_CURVE.get()) {
			// Only the gravity moment resists. With gN 10, half 1, offset 0, k 0.1 and height 1:
			// sqrt(10 / 0.1) = 10.
			return Math.sqrt(hold / (k * roll.height));
		}
		double phiRef = Math.toRadians(8.0);
		// With share 1 this is min(12, 20) = 12 degrees, so the hinge term below is 1.5 * gN *
		// half.
		double phiSafe = share * Math.min(Math.toRadians(12.0), holdAngle());
		double hinge = gN * roll.half * phiSafe / phiRef;
		return Math.sqrt((hold + hinge) / (k * roll.height));
	}

	/** Smoothstep from 0 at {@link #ROLL_SLOW_SPEED} to 1 at {@link #ROLL_FAST_SPEED}. */
	public static double speedBlend(double speed) {
		double slow = ROLL_SLOW_SPEED;
		// Keeps the span at least 1e-3 so the division cannot hit zero.
		double fast = Math.max(slow + 1e-3, ROLL_FAST_SPEED);
		// Speed 6 gives t = (6 - 2) / 8 = 0.5 and a blend of 0.5. The sign of speed is ignored.
		double t = Math.max(0.0, Math.min(1.0, (Math.abs(speed) - slow) / (fast - slow)));
		return t * t * (3.0 - 2.0 * t);
	}

	/** Release angle: hold angle plus {@link #FALL_MARGIN} at slow speed,
	 *  blending to {@link #ROLL_UNGLUE_DEGREES} at speed. */
	public static double unglueAngle(double speed) {
		double blend = speedBlend(speed);
		double slowLimit = holdAngle() + FALL_MARGIN;
		double fastLimit = Math.toRadians(ROLL_UNGLUE_DEGREES);
		// Slow limit 25 degrees, fast limit 12. At speed 6 the release angle is 18.5 degrees.
		return slowLimit + blend * (fastLimit - slowLimit);
	}

	/** Analytic wheel lift for one side at sway phiRef; infinite when the car
	 *  cannot hold that sway. */
	public static double predictedLift(double gN, double gSide, double halfGauge,
									   double offset, double height, double phiRef, int side) {
		// Overturning moment toward the given side; a negative value means no lift and is clamped
		// below.
		double moment = gN * (side * offset - halfGauge) + gSide * height;
		double den = gN * (halfGauge - phiRef * height);
		// phiRef * height at or above the half gauge leaves no restoring lever.
		if (den <= 0.0) return Double.POSITIVE_INFINITY;
		return phiRef * Math.max(0.0, moment) / den;
	}

	/** Predicted wheel lift; worst side wins. */
	public static double predictedLift(Vector3d gravity, Vector3d up, Vector3d lateral,
							   double halfGauge, double offset, double height) {
		double gN = -gravity.dot(up);
		double phiRef = Math.toRadians(8.0);
		double worst = 0.0;
		// Tries side -1 then +1, flipping the lateral gravity to match. Never below zero.
		for (int side = -1; side <= 1; side += 2)
			worst = Math.max(worst, predictedLift(gN, gravity.dot(lateral) * side,
				halfGauge, offset, height, phiRef, side));
		return worst;
	}

	/** Damped spring pulling the suspension lean toward its target. */
	public static void stepSuspension(Roll roll, double halfGauge, double dt) {
		double max = Math.toRadians(2.0);
		// gN is floored at 1e-3 so a weightless frame cannot divide by zero.
		double outward = roll.need * roll.height / Math.max(roll.gN, 1e-3);
		// The target is clamped to +-2 degrees, the full lean at an offset of one half gauge.
		double target = max * Math.max(-1.0, Math.min(1.0, (roll.offset - outward) / Math.max(halfGauge, 1e-3)));
		// 2pi * 1.2 Hz is about 7.54 rad/s; zeta 0.35 leaves the spring underdamped, so it
		// overshoots.
		double omega = 2.0 * Math.PI * SUSPENSION_HZ;
		double zeta = 0.35;
		roll.suspensionRate += (omega * omega * (target - roll.suspension)
			- 2.0 * zeta * omega * roll.suspensionRate) * dt;
		// The rate is updated first and the new rate moves the lean (semi-implicit Euler), which
		// stays stable at game-step dt.
		roll.suspension += roll.suspensionRate * dt;
	}

	/** Drop the car's roll state and rolling mark. */
	public static void release(UUID id) {
		STATE.remove(id);
		ROLLING_THIS_STEP.remove(id);
	}

	/** Drop entries for cars that are no longer live. */
	public static void retain(java.util.Set<UUID> live) {
		// Both maps are pruned so no rolling mark outlives its roll state.
		STATE.keySet().retainAll(live);
		ROLLING_THIS_STEP.keySet().retainAll(live);
	}

	public static void clearAll() {
		STATE.clear();
		ROLLING_THIS_STEP.clear();
	}
}
