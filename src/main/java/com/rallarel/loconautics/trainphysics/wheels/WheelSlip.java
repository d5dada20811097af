package com.rallarel.loconautics.trainphysics.wheels;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.compat.computercraft.CcControl;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.signal.TrainSignalAccessor;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

// Wheel slip: a driven wheel's surface speed desyncs from the car when the car stalls under a drive
// command. The slip/brake state is logged whenever a bogey starts or stops slipping.
public final class WheelSlip {
	// Slip latch: a bogey starts slipping after STALL_DELAY_TICKS of being stuck, and the stall counter
	// can run RELEASE_TICKS beyond that, giving hysteresis before it releases.
	private static final int STALL_DELAY_TICKS = 4;
	/**
	 * The stall counter caps at 4 + 3 = 7 and slip starts at 4. The latch holds slip while the
	 * counter is above 0, so from the cap it takes 7 unstuck ticks to release.
	 */
	private static final int RELEASE_TICKS = 3;
	// "Stuck": a drive command above STALL_COMMAND while the car moves slower than STALL_SPEED.
	private static final double STALL_SPEED = 0.01;
	private static final double STALL_COMMAND = 0.02;
	// The slipping wheel's spin is a fraction of the drive command, capped at SLIP_MAX_SPIN.
	// SLIP_MIN_GRIP and SLIP_PULSE_RATE shape the pulsing grip computed by `bite`.
	private static final double SLIP_FRACTION = 0.05;
	private static final double SLIP_MAX_SPIN = 0.05;
	private static final double SLIP_MIN_GRIP = 0.3;
	private static final double SLIP_PULSE_RATE = 0.5;

	private WheelSlip() { }

	// The car's movement along the rail this tick: the distance moved since the last tick (measured in
	// the host carriage's frame when there is one), capped at |speed| and signed by the train's speed.
	// Falls back to the train's speed on the first call.
	public static double carSpeed(SableTrain train, ServerSubLevel sub) {
		Vector3d now = inRailFrame(train, new Vector3d(sub.logicalPose().position()));
		Vector3d last = train.lastBodyPos();
		// Stored before the null check so the first call seeds the position for the next tick.
		train.setLastBodyPos(now);
		if (last == null) return train.speed();
		// Distance is unsigned and capped at |speed|, so a sudden position jump never reads as
		// faster than the train's own speed. At speed 0 this is always 0.
		double moved = Math.min(now.distance(last), Math.abs(train.speed()));
		return train.speed() < 0.0 ? -moved : moved;
	}

	private static Vector3d inRailFrame(SableTrain train, Vector3d worldPos) {
		var car = train.car();
		var host = car != null && car.carriage() != null ? car.carriage().activeSub() : null;
		return host == null ? worldPos : host.logicalPose().transformPositionInverse(worldPos, worldPos);
	}

	// A pulsing grip in [SLIP_MIN_GRIP, 1] at SLIP_PULSE_RATE, phase-staggered per bogey.
	public static double bite(long gameTime, BlockPos bogeyLocal) {
		// The BlockPos hash offsets the phase so bogeys pulse out of step. |sin| repeats every π,
		// about 6.3 ticks at 0.5 rad per tick.
		double phase = gameTime * SLIP_PULSE_RATE + bogeyLocal.hashCode();
		// |sin| = 0 gives 0.3 and |sin| = 1 gives 1.0.
		return SLIP_MIN_GRIP + (1.0 - SLIP_MIN_GRIP) * Math.abs(Math.sin(phase));
	}

	// A parked car: stopped at a station, or held at a red signal.
	public static boolean parked(SableTrain train) {
		return train.stationState() == SableTrain.StationState.STOPPED
			|| TrainSignalAccessor.isHeldAtRed(train);
	}

	// A bogey's surface speed: the car's roll `carSpeed`, unless the bogey is slipping, in which case a
	// capped fraction of `commanded`. Slip never builds while the car is locked (hard or full brake,
	// a computer braking it, parked, or held by a staff) or held idle by a computer.
	public static double surfaceSpeed(SableTrain train, ServerSubLevel sub, BlockPos bogeyLocal, double commanded, double carSpeed) {
		// A partial brake counts as a lock only while a computer holds the car.
		boolean computerBraking = CcControl.held(train.id()) && train.brakeScale() > 0.0;
		boolean locked = train.brakeHard() || train.brakeScale() >= 1.0 || computerBraking || parked(train) || ExternalForceDerail.staffHolds(sub);
		// A car held by a computer that isn't actively driving it.
		boolean computerIdle = CcControl.held(train.id()) && !CcControl.isDriving(train.id());
		// Gaining speed right now: traction is working, so no slip.
		boolean gaining = train.gainingSpeed(train.level().getGameTime(), carSpeed);
		// Stuck: commanded to move, not gaining, and barely rolling.
		boolean stuck = !locked && !computerIdle && !gaining && Math.abs(commanded) > STALL_COMMAND && Math.abs(carSpeed) < STALL_SPEED;
		// A bogey seen for the first time starts at 0.
		int was = train.wheelStall().getOrDefault(bogeyLocal, 0);
		// Locked or computer-idle resets the counter to 0 at once, so slip drops in the same tick.
		// A tick that isn't stuck only decrements by one.
		int stall = !locked && !computerIdle
			? (stuck ? Math.min(was + 1, STALL_DELAY_TICKS + RELEASE_TICKS) : Math.max(was - 1, 0))
			: 0;
		train.wheelStall().put(bogeyLocal, stall);
		// Latch: bite after STALL_DELAY_TICKS of stuck, hold through the release hysteresis.
		boolean slipping = stall >= STALL_DELAY_TICKS || (stall > 0 && train.slippingBogeys().contains(bogeyLocal));
		// Log the slip inputs and brake state whenever the bogey's slip state flips.
		if (slipping != train.slippingBogeys().contains(bogeyLocal)) {
			LoconauticsConstants.LOGGER.info("[slipdbg] car {} bogey {} slipping {} stall {} commanded {} carSpeed {} trainSpeed {} locked {} computerIdle {}",
				train.id().toString().substring(0, 8), bogeyLocal.toShortString(), slipping, stall, commanded, carSpeed, train.speed(), locked, computerIdle);
			LoconauticsConstants.LOGGER.info("[issue289] car {} bogey {} slipping {} brakeScale {} braked {} brakeHard {} brakeHold {} handbrake {} ccHeld {} ccDriving {} target {} powered {}",
				train.id().toString().substring(0, 8), bogeyLocal.toShortString(), slipping, train.brakeScale(),
				train.isBraked(), train.brakeHard(), train.brakeHold(), train.handbrake(),
				CcControl.held(train.id()), CcControl.isDriving(train.id()), train.targetSpeed(), train.isPowered());
		}
		// The set is updated after the comparison above, so the logs fire only on a change of
		// state.
		if (slipping) train.slippingBogeys().add(bogeyLocal);
		else train.slippingBogeys().remove(bogeyLocal);

		// A fraction of the drive command, magnitude-capped and signed like the command.
		double w = slipping
			? Math.copySign(Math.min(Math.abs(commanded) * SLIP_FRACTION, SLIP_MAX_SPIN), commanded)
			: carSpeed;
		// Written every call, whether or not the bogey slips.
		train.wheelSurface().put(bogeyLocal, w);
		return w;
	}
}
