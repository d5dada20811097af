package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.spawn.BogeyEditTrace;
import com.rallarel.loconautics.trainphysics.spawn.RerailApproach;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Decides when a train leaves the rail.
 *
 * <ul>
 *   <li>the car has no bogey blocks left.</li>
 *   <li>no rail is found under a railed bogey for {@code RAILS_GONE_GRACE_TICKS}
 *       consecutive checks.</li>
 *   <li>the car leans past the configured tilt limit for {@code TILT_DERAIL_TICKS}
 *       consecutive checks.</li>
 *   <li>an external force pushes it off.</li>
 *   <li>bogeys run off a dead end faster than {@code BUFFER_STOP_SPEED} with
 *       {@code DERAIL_AT_TRACK_END} enabled; slower, the car stops there.</li>
 *   <li>coupling stress exceeds {@code MAX_COUPLING_STRESS}.</li>
 * </ul>
 *
 * A derailed train is offered an automatic rerail each check instead.
 */
public final class TrainDerailment {

	private TrainDerailment() {}

	/** Forgets the per-train and per-sub-level counters when a cart moves, is rerailed,
	 *  reseated or removed. */
	public static final CartStateStore STORE = new CartStateStore() {
		@Override
		public void forget(final SableTrain train, final UUID subId, final CartEvent event) {
			// Only moves, rerails, in-place reseats and removals reset the counters. Other events
			// leave a streak running.
			if (!clears(event))
				return;
			TrainDerailment.RAILS_GONE.remove(train.id());
			TrainDerailment.TILT_OVER.remove(train.id());
			// The buffer counter is keyed by sub level, so it is kept when no sub level id is
			// given.
			if (subId != null)
				TrainDerailment.BUFFER_HELD.remove(subId);
		}

		@Override
		public void retain(final Set<UUID> liveTrains, final Set<UUID> liveSubs) {
			TrainDerailment.retain(liveTrains);
			// Train counters are pruned by live train ids, and buffer counters by live sub level
			// ids.
			TrainDerailment.BUFFER_HELD.keySet().retainAll(liveSubs);
		}

		@Override
		public String describe(final UUID trainId, final UUID subId) {
			// Empty when neither counter exists. If only one exists, the other prints as "null".
			if (!TrainDerailment.RAILS_GONE.containsKey(trainId) && !TrainDerailment.TILT_OVER.containsKey(trainId))
				return "";
			return "railsGone=" + String.valueOf(TrainDerailment.RAILS_GONE.get(trainId))
					+ " tiltOver=" + String.valueOf(TrainDerailment.TILT_OVER.get(trainId));
		}

		@Override
		public boolean clears(final CartEvent event) {
			return event.moved() || event == CartEvent.REERAILED || event == CartEvent.RESEATED_IN_PLACE
					|| event == CartEvent.REMOVED;
		}
	};

	/** Keeps only the counters of the given trains, forgetting everything else.
	 *  This is the bulk form of the forgetting cart events do one train at a time. */
	static void retain(final Set<UUID> live) {
		RAILS_GONE.keySet().retainAll(live);
		TILT_OVER.keySet().retainAll(live);
	}

	/** Ticks a train with no rail under a railed bogey may stand there before
	 *  {@link #checkRailsGone} gives up and frees it. */
	static final int RAILS_GONE_GRACE_TICKS = 40;

	/** Consecutive ticks each train has gone without a rail under a railed bogey, by train
	 *  id. Cleared by any valid rail reading and by forgetting the train. */
	static final Map<UUID, Integer> RAILS_GONE = new HashMap<>();

	/** Ticks each sub level has held the buffer guard, by sub level id. */
	static final Map<UUID, Integer> BUFFER_HELD = new HashMap<>();

	/** Consecutive checks each train has stood past the overturn limit, by train id. */
	static final Map<UUID, Integer> TILT_OVER = new HashMap<>();

	/** Consecutive checks the tilt has to stay past the limit before the car overturns. */
	static final int TILT_DERAIL_TICKS = 5;

	/** Coupling stress above which the stressed bogey is pulled off the rail. */
	static final double MAX_COUPLING_STRESS = 1.5;

	/** One tick's derailment checks for a train on the rail, or a rerail attempt for a
	 *  derailed one. */
	static void check(final SableTrain train) {
		// Trains in physics mode get neither derailment checks nor rerail attempts here.
		if (train.isPhysics())
			return;
		// Nothing is checked while the pose settles. A derailed train only leaves a trace.
		if (train.isPoseSettling()) {
			if (train.isDerailed())
				BogeyEditTrace.phase(train, "posesettle", "");
			return;
		}
		if (train.isDerailed()) {
			// A recent external push blocks rerailing.
			if (ExternalForceDerail.holdsRerail(train)) {
				BogeyEditTrace.phase(train, "regrip", "a push in the last 40 ticks blocks every rerail");
				return;
			}
			// The partial-derail notice is cleared only when the automatic rerail succeeds.
			if (RerailApproach.tryAutoRerail(train))
				TrainStatusChat.clearPartialDerail(train);
			return;
		}
		// Try to put partially derailed bogeys back; clear the notice once all are railed.
		if (train.hasOffTrackBogey() && !ExternalForceDerail.holdsRerail(train)
				&& SableTrainSpawner.tryRerailOffTrackBogeys(train)
				&& !train.hasOffTrackBogey())
			TrainStatusChat.clearPartialDerail(train);
		// With no sub level container for the level, the whole check is skipped for this tick.
		final ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
		if (container == null)
			return;
		final SableTrain.Car car = train.car();
		// Nothing to check without a live sub level.
		if (car.subLevelId() == null
				|| !(container.getSubLevel(car.subLevelId()) instanceof final ServerSubLevel sub)
				|| sub.isRemoved())
			return;
		if (!SubLevelBlocks.hasBlock(sub, AbstractBogeyBlock.class)) {
			// No wheels left; the car keeps its sub level and rides on as a free one.
			train.setDerailed(true, DerailReason.BOGEYS_LOST);
			LoconauticsConstants.LOGGER.info(
					"[sabletrain] car {} lost all its bogeys, released from the rail (now a free sub level)", train.id());
			return;
		}
		// False both while the miss count is climbing and after a derail, so the later checks wait
		// until the rail is found again.
		if (!checkRailsGone(train, sub))
			return;
		// The first check that fires ends the tick, so at most one of these derails happens per
		// tick.
		if (checkAttitudeDerail(train))
			return;
		if (ExternalForceDerail.check(train, sub))
			return;
		// The track-end check only runs for sub levels on the dead-end set. A car that already has
		// a bogey off returns here too, which skips the coupling check.
		if (LoconauticsConfig.DERAIL_AT_TRACK_END.get()
				&& SableTrainDriver.DEAD_END.contains(sub.getUniqueId())
				&& (runOffEnd(train, car) || train.hasOffTrackBogey()))
			return;
		// Monorails skip the coupling stress check.
		if (!TrainPropulsion.isMonorail(train) && checkCouplingStress(train, sub))
			return;
	}

	/** Checks that the train still has rail under it, reseating it if possible.
	 *
	 *  @return true if the rails are valid or the train was reseated, false while the
	 *          rail is missing or once the train has been derailed for it.
	 */
	static boolean checkRailsGone(final SableTrain train, final ServerSubLevel sub) {
		// Any valid rail reading, or a successful reseat, restarts the grace period from zero.
		if (TrainRailAdvance.railsValid(train)) {
			RAILS_GONE.remove(train.id());
			return true;
		}
		if (SableTrainSpawner.reseatOnRail(train, sub)) {
			RAILS_GONE.remove(train.id());
			return true;
		}
		// Count up while track is still found under a railed bogey; otherwise derail at once.
		final int missed = SableTrainSpawner.trackUnderRailedBogey(train, sub)
				? RAILS_GONE.merge(train.id(), 1, Integer::sum) : RAILS_GONE_GRACE_TICKS;
		// Logged only on the first miss and at the limit, not every tick. If track is still found
		// under a railed bogey, it derails on the 40th consecutive miss. If no track is found, the
		// count jumps straight to 40 and it derails on this check.
		if (missed == 1 || missed == RAILS_GONE_GRACE_TICKS) {
			final StringBuilder bogeys = new StringBuilder();
			for (SableTrain.Bogey bogey : train.car().bogeys())
				bogeys.append(' ').append(bogey.localPos().toShortString())
						.append(" offTrack=").append(train.isBogeyOffTrack(bogey.localPos()))
						.append(" edgesValid=").append(bogey.rail().edgesValid());
			LoconauticsConstants.TRACE.warn("[rerailwire] rails gone car {} missed {} of {}{}",
					train.id(), missed, RAILS_GONE_GRACE_TICKS, bogeys);
		}
		if (missed < RAILS_GONE_GRACE_TICKS)
			return false;
		RAILS_GONE.remove(train.id());
		// Speed target is zeroed before derailing.
		train.setTargetSpeed(0.0);
		train.setDerailed(true, DerailReason.TRACK_MISSING);
		LoconauticsConstants.LOGGER.info(
				"[sabletrain] car {} has had no rail under it for {} ticks, released from the graph", train.id(),
				RAILS_GONE_GRACE_TICKS);
		return false;
	}

	/** Derails a car that leans past the configured tilt limit for long enough. Cars that
	 *  are being rolled are exempt.
	 *
	 *  @return whether the car was derailed.
	 */
	static boolean checkAttitudeDerail(final SableTrain train) {
		// While the carriage is rolling its tilt is expected, so the streak is dropped.
		if (CarriageRoll.isRolling(train.car().subLevelId())) {
			TILT_OVER.remove(train.id());
			return false;
		}
		final double limit = LoconauticsConfig.DERAIL_MAX_TILT_DEGREES.get();
		final double tilt = Math.toDegrees(train.car().carriage().hostTilt());
		// A limit of 180 or more turns the check off. A tilt exactly at the limit does not count.
		if (limit >= 180.0 || tilt <= limit) {
			TILT_OVER.remove(train.id());
			return false;
		}
		// A single reading past the limit is not enough; it has to last.
		if (TILT_OVER.merge(train.id(), 1, Integer::sum) < TILT_DERAIL_TICKS)
			return false;
		TILT_OVER.remove(train.id());
		train.setTargetSpeed(0.0);
		train.setDerailed(true, DerailReason.OVERTURNED);
		LoconauticsConstants.LOGGER.info("[sabletrain] car {} fell off a rail leaning {} deg, past {}",
				train.id(), SableTrainDriver.f(tilt), SableTrainDriver.f(limit));
		return true;
	}

	/** Derails every railed bogey that has reached the end of its track, unless the car came
	 *  at or below the buffer-stop speed: then it stops there and its rails try again next tick.
	 *
	 *  @return whether any bogey reached the end.
	 */
	static boolean runOffEnd(final SableTrain train, final SableTrain.Car car) {
		// any: some bogey hit the end. full: one of those derails left the whole car off the rail.
		boolean any = false;
		boolean full = false;
		for (SableTrain.Bogey bogey : car.bogeys()) {
			// Bogeys already off the track, or not yet at the end, are skipped.
			if (train.isBogeyOffTrack(bogey.localPos()) || !bogey.rail().reachedEnd())
				continue;
			any = true;
			if (Math.abs(train.speed()) * 20.0 <= LoconauticsConfig.BUFFER_STOP_SPEED.get()) {
				train.setSpeed(0.0);
				bogey.rail().unstick();
				continue;
			}
			full |= derailBogey(train, car, bogey, DerailReason.END_OF_TRACK);
		}
		if (full)
			LoconauticsConstants.LOGGER.info("[sabletrain] car {} ran every bogey off the track end at {} b/s",
					train.id(), SableTrainDriver.f(train.speed() * 20.0));
		return any;
	}

	/** Takes one bogey off the rail. A car with fewer than two bogeys, or no bogey given,
	 *  derails as a whole.
	 *
	 *  @return whether the whole car is now derailed.
	 */
	static boolean derailBogey(final SableTrain train, final SableTrain.Car car,
							   final SableTrain.Bogey bogey, final DerailReason reason) {
		// The reason is recorded even when only one bogey leaves and the car stays railed.
		train.setDerailReason(reason);
		// A car with fewer than two bogeys cannot pivot on the rest, so it goes off whole.
		if (car.bogeys().size() < 2 || bogey == null) {
			train.setDerailed(true, reason);
			return true;
		}
		// The notice and log happen only when marking reports true.
		if (train.markBogeyOffTrack(bogey.localPos())) {
			TrainStatusChat.partialDerail(train);
			LoconauticsConstants.LOGGER.info(
					"[sabletrain] car {} bogey {} derailed ({}), car pivots on the rest", train.id(),
					bogey.localPos().toShortString(), reason);
		}
		// The car derails as a whole once every bogey is marked off.
		if (train.offTrackBogeyCount() < car.bogeys().size())
			return false;
		train.setDerailed(true, reason);
		return true;
	}

	/** The front bogey among those still on the rail, or null if none is. */
	static @Nullable SableTrain.Bogey nextRailedBogey(final SableTrain train) {
		final List<SableTrain.Bogey> onRail = new ArrayList<>();
		for (SableTrain.Bogey bogey : train.car().bogeys())
			if (!train.isBogeyOffTrack(bogey.localPos()))
				onRail.add(bogey);
		// Only railed bogeys are passed in, so the front bogey is never one that is off the track.
		return onRail.isEmpty() ? null : TrainStations.frontBogey(train, onRail);
	}

	/** Derails the railed bogey that carries the highest coupling stress of this tick when
	 *  that stress exceeds {@link #MAX_COUPLING_STRESS}.
	 *
	 *  @return whether a bogey was derailed.
	 */
	static boolean checkCouplingStress(final SableTrain train, final ServerSubLevel sub) {
		final TrainRailAdvance.Stress stress = TrainRailAdvance.takeMaxStress(sub.getUniqueId());
		// No stress reading, or one at or below 1.5, leaves the car alone.
		if (stress == null || stress.amount() <= MAX_COUPLING_STRESS)
			return false;
		// Only a bogey that is still railed and sits at the stressed position qualifies.
		SableTrain.Bogey culprit = null;
		for (SableTrain.Bogey bogey : train.car().bogeys())
			if (bogey.localPos().equals(stress.bogey()) && !train.isBogeyOffTrack(bogey.localPos()))
				culprit = bogey;
		// Stress on a bogey that is already off, or not in this car, derails nothing.
		if (culprit == null)
			return false;
		if (!derailBogey(train, train.car(), culprit, DerailReason.COUPLING_STRESS)) {
			// The car still rides on its other bogeys; warn about the stress.
			TrainStatusChat.highStress(train);
		}
		LoconauticsConstants.LOGGER.info("[sabletrain] car {} bogey {} derailed, coupling stress {} > {}",
				train.id(), culprit.localPos().toShortString(),
				SableTrainDriver.f(stress.amount()), SableTrainDriver.f(MAX_COUPLING_STRESS));
		// True for both a single-bogey derail and a whole-car derail.
		return true;
	}
}
