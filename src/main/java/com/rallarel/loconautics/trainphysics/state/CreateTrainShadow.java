/*
 * Mirrors each consist of physics-driven SableTrain cars as a Create Train (a "shadow") registered
 * in Create's railway registry, so that Create's map, schedules, stations and signal bookkeeping
 * can see it. sync() groups the registered cars into consists, picks a head car, then creates,
 * rebuilds or updates one shadow per head, and drops the shadows whose head is gone, sending add
 * or remove packets to clients. All state is in static maps keyed by head id, plus BY_CART keyed
 * by every car id, and BY_CART is rebuilt on each sync. The public helpers read that state to
 * measure coupling gaps and to copy rail points between shadow carriages and car rails in either
 * direction. hideForSave and restoreAfterSave must be called as a pair around a save.
 */
package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.compat.crn.CrnTrainEvents;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.mixin.create.train.TrainStressAccessor;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.rallarel.loconautics.trainphysics.spacing.CarExtent;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.AddTrainPacket;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.Navigation;
import com.simibubi.create.content.trains.entity.RemoveTrainPacket;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TrainIconType;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CreateTrainShadow {
	/**
	 * Upper bound for each initial carriage spacing that spacingsOf computes from measured
	 * end-to-end distances.
	 */
	private static final long MAX_CAR_GAP = 64L;
	/**
	 * Shadow trains keyed by head car id; create() gives each shadow that same id, so this key is
	 * also Train.id.
	 */
	private static final Map<UUID, Train> SHADOWS = new HashMap<>();
	/**
	 * Layout that each shadow's carriages were last built from; when a new layout differs,
	 * mirror() rebuilds the carriages.
	 */
	private static final Map<UUID, List<Member>> LAYOUTS = new HashMap<>();
	/**
	 * Translated schedule per head id, reused while the source schedule is the same instance.
	 */
	private static final Map<UUID, TranslatedSchedule> SCHEDULES = new HashMap<>();
	/**
	 * Station each head was last reported as stopped at, used to fire arrive and depart events
	 * only on change.
	 */
	private static final Map<UUID, GlobalStation> PARKED = new HashMap<>();
	/**
	 * Last non-zero cruise speed per head, held by throttleOf while the train is standing.
	 */
	private static final Map<UUID, Double> LAST_CRUISE = new HashMap<>();
	/**
	 * Station whose reservation each shadow currently holds, so it can be cancelled when the claim
	 * changes or the shadow goes.
	 */
	private static final Map<UUID, GlobalStation> RESERVED = new HashMap<>();
	/**
	 * Empty placeholder schedule shown when a translated schedule has no entries; the static block
	 * marks it non-cyclic.
	 */
	private static final Schedule PRESENT = new Schedule();

	/**
	 * Maps sub-level id to car first, because consist membership is found by sub-level id, not by
	 * car id.
	 */
	public static void sync() {
		Map<UUID, SableTrain> bySubLevel = new HashMap<>();
		for (SableTrain train : SableTrainRegistry.all()) {
			if (train.car() != null)
				bySubLevel.put(train.car().subLevelId(), train);
		}

		Set<UUID> live = new HashSet<>();
		Set<UUID> placed = new HashSet<>();
		BY_CART.clear();
		for (SableTrain train : SableTrainRegistry.all()) {
			// A car already taken into an earlier consist is skipped, so each consist is mirrored
			// once per sync.
			if (placed.contains(train.id()))
				continue;
			// Ghost consists use their cached membership ordered along the rails; a null result
			// falls back to the physical coupling chain.
			List<SableTrain> ghosts = ghostConsistOf(train, bySubLevel);
			List<SableTrain> cars = ghosts != null ? ghosts : consistOf(train, bySubLevel);
			cars.forEach(car -> placed.add(car.id()));
			// The head decides the shadow's id, so HEAD_FIRST prefers a car that already owns a
			// shadow over a new lowest id, which keeps the id stable between syncs.
			SableTrain head = cars.stream().min(HEAD_FIRST).orElse(train);
			// The head counts as live even if mirroring throws below, so its stored state survives
			// a single failed pass.
			live.add(head.id());
			// Errors are caught per consist, so one failing consist does not stop the others from
			// being mirrored.
			try {
				Train shadow = mirror(head, frontFirst(cars, head));
				if (shadow != null)
					cars.forEach(car -> BY_CART.put(car.id(), shadow));
			} catch (Throwable t) {
				LoconauticsConstants.LOGGER.error("[trainmap] error mirroring train {}", head.id(), t);
			}
		}

		// Per-head state is pruned to heads seen this pass; RESERVED is handled by
		// releaseReservation below instead.
		SCHEDULES.keySet().retainAll(live);
		PARKED.keySet().retainAll(live);
		LAST_CRUISE.keySet().retainAll(live);
		LAYOUTS.keySet().retainAll(live);
		// A shadow whose head is no longer live gives up its station reservation, leaves Create's
		// registry, and clients are told to remove it.
		SHADOWS.keySet().removeIf(id -> {
			if (live.contains(id))
				return false;
			releaseReservation(id, SHADOWS.get(id));
			Train removed = Create.RAILWAYS.trains.remove(id);
			if (removed != null)
				CatnipServices.NETWORK.sendToAllClients(new RemoveTrainPacket(removed));
			return true;
		});
	}

	/**
	 * Null when the cart was in no mirrored consist during the last sync, or its mirror failed.
	 */
	public static Train of(UUID cart) {
		return BY_CART.get(cart);
	}

	public static boolean isShadow(Train train) {
		// Identity comparison, so another Train that merely shares the id is not treated as a
		// shadow.
		return SHADOWS.get(train.id) == train;
	}

	/**
	 * Expected gap between cars i and i+1 (i+1 must be in range, layout parallel to cars): the
	 * shorter half-extent of each car, minus half the bogey spacing of each two-bogey car.
	 * Example: back extents 3 and 2.5, front 2 and 4 give 4.5; back has two bogeys spaced 3, so
	 * 1.5 comes off, front single so 0; result 3.0. NaN when an extent is missing or a car is off
	 * rails.
	 */
	public static double nominalGap(List<SableTrain> cars, List<Member> layout, int i) {
		SableTrain back = cars.get(i);
		SableTrain front = cars.get(i + 1);
		CarExtent backExtent = back.extent();
		CarExtent frontExtent = front.extent();
		if (backExtent == null || frontExtent == null || !onRails(back) || !onRails(front))
			return Double.NaN;
		double gap = Math.min(backExtent.forward(), backExtent.backward())
				+ Math.min(frontExtent.forward(), frontExtent.backward());
		return gap - halfSpan(layout.get(i), back) - halfSpan(layout.get(i + 1), front);
	}

	private static double halfSpan(Member m, SableTrain sable) {
		// Single-bogey cars measure from their one bogey, so nothing is subtracted.
		return m.twoBogeys() ? railOf(sable).bogeySpacing() / 2.0 : 0.0;
	}

	/**
	 * Measured distance from carriage j's leading anchor to carriage j-1's trailing anchor, so j
	 * must be at least 1. NaN when either point is unplaced, the two sit in different dimensions,
	 * or an anchor is missing.
	 */
	public static double gap(Train shadow, int j) {
		Carriage front = shadow.carriages.get(j);
		Carriage rear = shadow.carriages.get(j - 1);
		TravellingPoint leading = front.getLeadingPoint();
		TravellingPoint trailing = rear.getTrailingPoint();
		if (leading.node1 == null || trailing.node1 == null)
			return Double.NaN;
		ResourceKey<Level> dim = leading.node1.getLocation().dimension;
		if (!dim.equals(trailing.node1.getLocation().dimension))
			return Double.NaN;
		Carriage.DimensionalCarriageEntity df = front.getDimensionalIfPresent(dim);
		Carriage.DimensionalCarriageEntity dr = rear.getDimensionalIfPresent(dim);
		if (df == null || dr == null || df.leadingAnchor() == null || dr.trailingAnchor() == null)
			return Double.NaN;
		double d2 = df.leadingAnchor().distanceToSqr(dr.trailingAnchor());
		// coupled ends with bogeys of opposite orientation: take 4 off the squared distance.
		boolean upsideDown = front.leadingBogey().isUpsideDown() != rear.trailingBogey().isUpsideDown();
		return Math.sqrt(upsideDown ? d2 - 4.0 : d2);
	}

	/**
	 * All or nothing: the result is empty unless every layout member still resolves to a car with
	 * a body, so indices always line up with shadow.carriages.
	 */
	public static List<SableTrain> carsOf(Train shadow) {
		List<Member> layout = membersOf(shadow);
		if (layout.isEmpty() || layout.size() != shadow.carriages.size())
			return List.of();
		List<SableTrain> cars = new ArrayList<>(layout.size());
		for (Member member : layout) {
			SableTrain car = SableTrainRegistry.get(member.cart());
			if (car == null || car.car() == null)
				return List.of();
			cars.add(car);
		}
		return cars;
	}

	public static List<Member> membersOf(Train shadow) {
		List<Member> layout = LAYOUTS.get(shadow.id);
		// Empty for a stale Train instance even if a layout is stored under its id.
		return layout == null || !isShadow(shadow) ? List.of() : layout;
	}

	/**
	 * For a ghost car, its shadow's full ordered car list; empty for non-ghosts, or when the car
	 * is not among the resolved cars.
	 */
	public static List<SableTrain> ghostMates(SableTrain sable) {
		if (!sable.isGhost())
			return List.of();
		Train shadow = of(sable.id());
		List<SableTrain> cars = shadow == null ? List.of() : carsOf(shadow);
		return cars.contains(sable) ? cars : List.of();
	}

	/**
	 * Sign (+1 or -1) that turns layout direction into this car's direction. A single-bogey car's
	 * rail can point either way, so the sign flips when leading-minus-trailing runs against
	 * forward. Example: reversed true and a negative dot product give +1. Requires sable.car() to
	 * be non-null.
	 */
	public static double senseOf(SableTrain sable, boolean reversed) {
		double sign = reversed ? -1.0 : 1.0;
		// two-bogey cars follow the layout orientation directly.
		if (sable.car().bogeys().size() >= 2)
			return sign;
		RailCarriage rail = railOf(sable);
		Vec3 leading = rail.leadingPos();
		Vec3 trailing = rail.trailingPos();
		Vec3 forward = rail.forward();
		if (leading == null || trailing == null || forward == null)
			return sign;
		return leading.subtract(trailing).dot(forward) >= 0.0 ? sign : -sign;
	}

	/**
	 * Re-copies every car's rail points into the matching carriage with the stored orientation,
	 * then refreshes anchors. There is no null check, so a layout must exist and cars must align
	 * with the carriages, as carsOf guarantees.
	 */
	public static void refreshFromCars(Train shadow, List<SableTrain> cars) {
		List<Member> layout = LAYOUTS.get(shadow.id);
		for (int j = 0; j < cars.size(); j++) {
			SableTrain sable = cars.get(j);
			boolean reversed = layout.get(j).reversed();
			seedDimensional(shadow.carriages.get(j), sable, railOf(sable), reversed);
			copyPoints(shadow.carriages.get(j), sable, railOf(sable), reversed);
			shadow.carriages.get(j).updateContraptionAnchors();
		}
		shadow.graph = railOf(cars.get(0)).graph();
	}

	/**
	 * gaps[j] sets carriageSpacing j: NaN keeps the old value, others are rounded and clamped at
	 * zero. Example: 2.6 becomes 3, -0.4 becomes 0.
	 */
	public static void holdSpacing(Train shadow, double[] gaps) {
		for (int j = 0; j < gaps.length; j++) {
			if (!Double.isNaN(gaps[j]))
				shadow.carriageSpacing.set(j, (int) Math.max(0L, Math.round(gaps[j])));
		}
	}

	/**
	 * Reverse of copyPoints: after Create has moved the shadow's points, writes them back onto the
	 * car rails, using the same outer-bogey mapping as buildCarriage.
	 */
	public static void copyBack(Train shadow, List<SableTrain> cars) {
		List<Member> layout = LAYOUTS.get(shadow.id);
		for (int j = 0; j < cars.size(); j++) {
			SableTrain sable = cars.get(j);
			boolean reversed = layout.get(j).reversed();
			Carriage carriage = shadow.carriages.get(j);
			List<SableTrain.Bogey> bogeys = sable.car().bogeys();
			RailCarriage span = sable.car().carriage();
			if (carriage.bogeys.getSecond() != null && bogeys.size() >= 2) {
				// seat both bogeys, then re-centre the span between them.
				seatBogey(bogeys.get(reversed ? 0 : bogeys.size() - 1).rail(),
						carriage.leadingBogey(), reversed);
				seatBogey(bogeys.get(reversed ? bogeys.size() - 1 : 0).rail(),
						carriage.trailingBogey(), reversed);
				// The span is centred from bogey 0 toward the last bogey whatever the orientation,
				// because the rail order, not the layout, sets the span.
				reseatSpan(span, bogeys.get(0).rail(), bogeys.get(bogeys.size() - 1).rail());
			} else {
				// single bogey: seat it, then re-centre the span on its rail.
				RailCarriage rail = railOf(sable);
				seatBogey(rail, carriage.leadingBogey(), reversed);
				// When railOf returned the span itself, seatBogey has already placed it and no
				// re-centring is needed.
				if (rail != span)
					span.recenterOn(rail.leading(), rail.graph());
			}
		}
	}

	/**
	 * Null-tolerant, so a bogey without its own rail is skipped.
	 */
	private static void seatBogey(RailCarriage rail, CarriageBogey bogey, boolean reversed) {
		if (rail == null || bogey == null)
			return;
		// seatPoints takes the trailing point first.
		if (reversed)
			rail.seatPoints(bogey.leading(), bogey.trailing());
		else
			rail.seatPoints(bogey.trailing(), bogey.leading());
	}

	private static void reseatSpan(RailCarriage span, RailCarriage rear, RailCarriage front) {
		// travel half the bogey spacing from the rear bogey towards the front one and centre the span there.
		if (rear == null || front == null)
			return;
		// The walk starts at the rear bogey's seed point; without one the span is left where it
		// is.
		TravellingPoint seed = rear.seedPoint();
		if (seed == null)
			return;
		// At junctions the walk follows the branch toward the front bogey's leading point, so the
		// midpoint stays between the two bogeys.
		seed.travel(rear.graph(), span.bogeySpacing() / 2.0, seed.follow(front.leading()),
				seed.ignoreEdgePoints(), seed.ignoreTurns(), seed.ignorePortals());
		span.recenterOn(seed, rear.graph());
	}

	/**
	 * Track selector for the shadow's points: a scheduled consist picks the branch along its
	 * remaining route, falling back to the first branch; otherwise manual steering with an upward
	 * reference vector.
	 */
	public static TravellingPoint.ITrackSelector ghostSelector(Train shadow, TravellingPoint point) {
		List<Couple<TrackNode>> route = routeOf(shadow);
		if (route == null || route.isEmpty())
			return point.steer(shadow.manualSteer, new Vec3(0, 1, 0));
		return (graph, options) -> {
			@SuppressWarnings("unchecked")
			List<Map.Entry<TrackNode, TrackEdge>> branches =
					(List<Map.Entry<TrackNode, TrackEdge>>) options.getSecond();
			Map.Entry<TrackNode, TrackEdge> pick = RailCarriage.pickAlong(route, graph, branches);
			return pick != null ? pick : branches.get(0);
		};
	}

	/**
	 * Remaining path of the schedule runtime found for the consist's first car; null when there
	 * are no cars, no runtime, or the runtime has no train.
	 */
	private static List<Couple<TrackNode>> routeOf(Train shadow) {
		List<SableTrain> cars = carsOf(shadow);
		if (cars.isEmpty())
			return null;
		SableScheduleRuntime runtime = SableScheduleRuntime.forConsist(cars.get(0));
		return runtime != null && runtime.train() != null
				? runtime.leadRail().remainingPath()
				: null;
	}

	/** The body nearest a world point, or null when none can be placed. */
	public static SableTrain cartAt(Train shadow, Vec3 at) {
		// Each carriage is a segment between its leading and trailing points, and the closest
		// segment wins; carriages whose points have no edge, or whose car is gone, are skipped.
		List<Member> layout = LAYOUTS.get(shadow.id);
		if (!isShadow(shadow) || layout == null || shadow.graph == null)
			return null;
		SableTrain best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < layout.size() && i < shadow.carriages.size(); i++) {
			TravellingPoint leading = shadow.carriages.get(i).getLeadingPoint();
			TravellingPoint trailing = shadow.carriages.get(i).getTrailingPoint();
			SableTrain car = SableTrainRegistry.get(layout.get(i).cart());
			if (car == null || leading.edge == null || trailing.edge == null)
				continue;
			double d = distanceToSpan(at, leading.getPosition(shadow.graph), trailing.getPosition(shadow.graph));
			if (d < bestDistance) {
				bestDistance = d;
				best = car;
			}
		}
		return best;
	}

	/**
	 * Squared distance from at to the segment, which is enough for the comparison. t is clamped to
	 * 0..1, so points past an end measure to that end. Example: from (0,0,0), to (4,0,0), at
	 * (6,3,0) gives t 1.5 clamped to 1, nearest point (4,0,0), result 13.
	 */
	private static double distanceToSpan(Vec3 at, Vec3 from, Vec3 to) {
		Vec3 span = to.subtract(from);
		double lengthSq = span.lengthSqr();
		double t = lengthSq < 1e-9 ? 0.0 : Mth.clamp(at.subtract(from).dot(span) / lengthSq, 0.0, 1.0);
		return from.add(span.scale(t)).distanceToSqr(at);
	}

	/**
	 * Takes shadows out of Create's registry so they are not written into the save; SHADOWS still
	 * holds them for restoreAfterSave.
	 */
	public static void hideForSave() {
		for (UUID id : SHADOWS.keySet())
			Create.RAILWAYS.trains.remove(id);
	}

	public static void restoreAfterSave() {
		SHADOWS.forEach(Create.RAILWAYS.trains::put);
	}

	/**
	 * Full reset of all state; reservations are released, but no remove packets are sent to
	 * clients.
	 */
	public static void clear() {
		for (UUID id : SHADOWS.keySet()) {
			releaseReservation(id, SHADOWS.get(id));
			Create.RAILWAYS.trains.remove(id);
		}
		SHADOWS.clear();
		BY_CART.clear();
		LAYOUTS.clear();
		SCHEDULES.clear();
		PARKED.clear();
		LAST_CRUISE.clear();
		RESERVED.clear();
	}

	/**
	 * Orders by scheduled first, then already shadowed, then lowest id; false sorts before true,
	 * so the negations put matching cars first. Example: unscheduled A with a shadow and scheduled
	 * B give B.
	 */
	private static final Comparator<SableTrain> HEAD_FIRST = Comparator
			.comparing((SableTrain car) -> !scheduled(car))
			.thenComparing(car -> !SHADOWS.containsKey(car.id()))
			.thenComparing(SableTrain::id);

	private static boolean scheduled(SableTrain car) {
		SableScheduleRuntime runtime = SableScheduleRuntime.get(car.id());
		return runtime != null && runtime.schedule != null && !runtime.completed;
	}

	/**
	 * Ordered chain first, then any other connected sub-levels; the LinkedHashSet keeps that order
	 * and drops duplicates. Sub-levels without a registered car are skipped. With no level or
	 * body, the car stands alone.
	 */
	private static List<SableTrain> consistOf(SableTrain train, Map<UUID, SableTrain> bySubLevel) {
		ServerLevel level = train.level();
		if (level == null || train.car() == null)
			return List.of(train);
		UUID anchor = train.car().subLevelId();
		Set<UUID> subLevels = new LinkedHashSet<>(TrainConsist.orderedChain(level, anchor));
		subLevels.addAll(TrainConsist.connectedSubLevels(level, anchor));
		List<SableTrain> cars = new ArrayList<>(subLevels.size());
		for (UUID id : subLevels) {
			SableTrain car = id.equals(anchor) ? train : bySubLevel.get(id);
			if (car != null)
				cars.add(car);
		}
		return cars;
	}

	/**
	 * Null means use consistOf instead. That happens for a non-ghost head, a cache under two ids,
	 * any present member that is not a ghost, is in another level or is off rails, or too few
	 * members found. Cached ids missing from bySubLevel are just skipped.
	 */
	private static List<SableTrain> ghostConsistOf(SableTrain head, Map<UUID, SableTrain> bySubLevel) {
		Set<UUID> cached = head.consistCache();
		if (!head.isGhost() || cached.size() < 2 || head.car() == null)
			return null;
		List<SableTrain> cars = new ArrayList<>(cached.size());
		for (UUID id : cached) {
			SableTrain car = bySubLevel.get(id);
			if (car == null)
				continue;
			if (!car.isGhost() || car.level() != head.level() || !onRails(car))
				return null;
			cars.add(car);
		}
		return cars.size() >= 2 && cars.contains(head) ? alongRails(cars) : null;
	}

	/**
	 * Greedy nearest-neighbour ordering from one end. Null when any car has no rail centre, which
	 * sends the caller back to consistOf.
	 */
	private static List<SableTrain> alongRails(List<SableTrain> cars) {
		Map<SableTrain, Vec3> at = new HashMap<>();
		Vec3 sum = Vec3.ZERO;
		for (SableTrain car : cars) {
			Vec3 center = centerOf(railOf(car));
			if (center == null)
				return null;
			at.put(car, center);
			sum = sum.add(center);
		}
		// the far end of the span is an endpoint: walk outward from it.
		var first = farthestFrom(cars, at, sum.scale(1.0 / cars.size()));
		// The car farthest from that endpoint is taken as the opposite end; starting from the
		// lower id of the two keeps the order deterministic. Example: centres at x 0, 10 and 20
		// give ends 0 and 20.
		var second = farthestFrom(cars, at, at.get(first));
		List<SableTrain> rest = new ArrayList<>(cars);
		SableTrain next = first.id().compareTo(second.id()) <= 0 ? first : second;
		List<SableTrain> ordered = new ArrayList<>(cars.size());
		while (true) {
			ordered.add(next);
			rest.remove(next);
			if (rest.isEmpty())
				return ordered;
			Vec3 here = at.get(next);
			next = rest.stream().min(Comparator
					.comparingDouble((SableTrain car) -> at.get(car).distanceToSqr(here))
					.thenComparing(SableTrain::id)).orElseThrow();
		}
	}

	/**
	 * Ties go to the larger id because max is used.
	 */
	private static SableTrain farthestFrom(List<SableTrain> cars, Map<SableTrain, Vec3> at, Vec3 origin) {
		return cars.stream().max(Comparator
				.comparingDouble((SableTrain car) -> at.get(car).distanceToSqr(origin))
				.thenComparing(SableTrain::id)).orElseThrow();
	}

	/**
	 * Reverses when the head sits past the middle, so the head ends up in the front half. Example:
	 * four cars with the head at index 2 gives 4 > 3, so reverse; the head moves to index 1. A
	 * missing head (index -1) never reverses.
	 */
	private static List<SableTrain> frontFirst(List<SableTrain> cars, SableTrain head) {
		if (2 * cars.indexOf(head) > cars.size() - 1) {
			List<SableTrain> reversed = new ArrayList<>(cars);
			Collections.reverse(reversed);
			return reversed;
		}
		return cars;
	}

	/**
	 * Only cars on rails become carriages; with none on rails the existing shadow, possibly null,
	 * is returned untouched. The full car list still feeds derailment, signals and station state.
	 */
	private static Train mirror(SableTrain head, List<SableTrain> cars) {
		List<SableTrain> railed = cars.stream().filter(CreateTrainShadow::onRails).toList();
		Train shadow = SHADOWS.get(head.id());
		if (railed.isEmpty())
			return shadow;
		List<Member> layout = layoutOf(railed);
		if (shadow == null) {
			shadow = create(head, railed, layout);
		} else if (!layout.equals(LAYOUTS.get(head.id()))) {
			rebuild(shadow, railed, layout);
		}
		update(shadow, head, cars, railed, layout);
		return shadow;
	}

	private static boolean onRails(SableTrain car) {
		RailCarriage rail = railOf(car);
		// A car counts as on rails only with a graph and both travelling points placed.
		return rail != null && rail.graph() != null && rail.leading() != null && rail.trailing() != null;
	}

	/**
	 * A lone bogey with its own rail is used directly; with two or more bogeys, or none, the car's
	 * carriage rail is used. Null when the car has no body.
	 */
	private static RailCarriage railOf(SableTrain car) {
		if (car.car() == null)
			return null;
		List<SableTrain.Bogey> bogeys = car.car().bogeys();
		return bogeys.size() == 1 && bogeys.get(0).rail() != null ? bogeys.get(0).rail() : car.car().carriage();
	}

	/**
	 * Member is a record, so a change in order, orientation or bogey class makes the new layout
	 * unequal and forces a rebuild.
	 */
	private static List<Member> layoutOf(List<SableTrain> railed) {
		List<Member> layout = new ArrayList<>(railed.size());
		for (int j = 0; j < railed.size(); j++)
			layout.add(new Member(railed.get(j).id(), reversed(railed, j), bogeyCount(railed.get(j)) >= 2));
		return layout;
	}

	/**
	 * The list is front first, so each car except the last is compared with the car behind it, and
	 * the last with the car ahead. A car is reversed when its leading end faces the car behind. A
	 * single car, or missing positions, means not reversed.
	 */
	private static boolean reversed(List<SableTrain> railed, int j) {
		if (railed.size() < 2)
			return false;
		RailCarriage rail = railOf(railed.get(j));
		Vec3 leading = rail.leadingPos();
		Vec3 trailing = rail.trailingPos();
		boolean toward = j == railed.size() - 1;
		Vec3 neighbour = centerOf(railOf(railed.get(toward ? j - 1 : j + 1)));
		if (leading == null || trailing == null || neighbour == null)
			return false;
		boolean leadingNearer = leading.distanceToSqr(neighbour) < trailing.distanceToSqr(neighbour);
		return toward != leadingNearer;
	}

	private static Vec3 centerOf(RailCarriage rail) {
		Vec3 leading = rail.leadingPos();
		Vec3 trailing = rail.trailingPos();
		return leading == null || trailing == null ? null : leading.add(trailing).scale(0.5);
	}

	/**
	 * The shadow takes the head's id and owner and the first car's graph, and is registered both
	 * here and in Create's registry before clients are told.
	 */
	private static Train create(SableTrain head, List<SableTrain> cars, List<Member> layout) {
		Train shadow = new Train(head.id(), head.owner(), railOf(cars.get(0)).graph(),
				buildCarriages(cars, layout), spacingsOf(cars, layout), false, 0);
		shadow.name = nameOf(head);
		shadow.mapColorIndex = head.mapColorIndex();
		shadow.icon = iconOf(head);
		SHADOWS.put(head.id(), shadow);
		LAYOUTS.put(head.id(), layout);
		Create.RAILWAYS.trains.put(head.id(), shadow);
		CatnipServices.NETWORK.sendToAllClients(new AddTrainPacket(shadow));
		return shadow;
	}

	/**
	 * Replaces carriages in place, keeping the same Train instance so isShadow stays true; the
	 * stress array is resized to one entry per coupling.
	 */
	private static void rebuild(Train shadow, List<SableTrain> cars, List<Member> layout) {
		shadow.carriages = buildCarriages(cars, layout);
		shadow.carriages.forEach(carriage -> carriage.setTrain(shadow));
		shadow.carriageSpacing = spacingsOf(cars, layout);
		((TrainStressAccessor) shadow).loconautics$setStress(new double[shadow.carriageSpacing.size()]);
		LAYOUTS.put(shadow.id, layout);
		CatnipServices.NETWORK.sendToAllClients(new AddTrainPacket(shadow));
	}

	private static List<Carriage> buildCarriages(List<SableTrain> cars, List<Member> layout) {
		List<Carriage> carriages = new ArrayList<>(cars.size());
		for (int j = 0; j < cars.size(); j++)
			carriages.add(buildCarriage(cars.get(j), railOf(cars.get(j)), layout.get(j).reversed()));
		return carriages;
	}

	/**
	 * Distance from the trailing end of car j-1 to the leading end of car j, after orientation,
	 * rounded and capped at MAX_CAR_GAP. Example: 3.4 gives 3, 100 gives 64. An unknown end gives
	 * 1.
	 */
	private static List<Integer> spacingsOf(List<SableTrain> cars, List<Member> layout) {
		List<Integer> spacing = new ArrayList<>(Math.max(0, cars.size() - 1));
		for (int j = 1; j < cars.size(); j++) {
			Vec3 rearEnd = endOf(railOf(cars.get(j - 1)), !layout.get(j - 1).reversed());
			Vec3 frontEnd = endOf(railOf(cars.get(j)), layout.get(j).reversed());
			spacing.add(rearEnd == null || frontEnd == null ? 1
					: (int) Math.min(MAX_CAR_GAP, Math.round(rearEnd.distanceTo(frontEnd))));
		}
		return spacing;
	}

	private static Vec3 endOf(RailCarriage rail, boolean toward) {
		// true selects the trailing end, false the leading end; callers pass reversed to get the
		// oriented front.
		return toward ? rail.trailingPos() : rail.leadingPos();
	}

	private static void update(Train shadow, SableTrain head, List<SableTrain> cars,
							   List<SableTrain> railed, List<Member> layout) {
		// Re-adds the shadow if Create's registry lacks it, for example after hideForSave without
		// restore.
		Create.RAILWAYS.trains.putIfAbsent(shadow.id, shadow);
		boolean headReversed = false;
		for (int j = 0; j < railed.size(); j++) {
			SableTrain sable = railed.get(j);
			RailCarriage rail = railOf(sable);
			boolean reversed = layout.get(j).reversed();
			seedDimensional(shadow.carriages.get(j), sable, rail, reversed);
			copyPoints(shadow.carriages.get(j), sable, rail, reversed);
			// Set only when the head is among the railed cars and is laid out reversed.
			headReversed |= sable == head && reversed;
		}
		shadow.graph = railOf(railed.get(0)).graph();
		shadow.speed = head.speed();
		shadow.targetSpeed = head.targetSpeed();
		shadow.derailed = cars.stream().anyMatch(SableTrain::isDerailed);
		// The head's axle sign is flipped once more when the head is reversed. Example: axle sign
		// -1 with a reversed head gives false.
		shadow.currentlyBackwards = head.axleSign() < 0.0 != headReversed;
		shadow.throttle = throttleOf(shadow, head);
		// The station is found once and shared by the schedule, events and reservation steps; the
		// reservation goes last because it reads the destination set by mirrorSchedule.
		GlobalStation station = stationOf(head, cars);
		shadow.currentStation = station == null ? null : station.id;
		mirrorSignals(shadow, cars);
		mirrorSchedule(shadow, head, station);
		mirrorStationEvents(shadow, head, station);
		mirrorReservation(shadow, station);
		refreshMapIdentity(shadow, head);
	}

	private static void mirrorReservation(Train shadow, GlobalStation parkedAt) {
		// hold the station the train is parked at, else its navigation destination.
		GlobalStation claim = parkedAt != null ? parkedAt : shadow.navigation.destination;
		// The old station is cancelled only when the claim changes; reserveFor is called again on
		// every update.
		GlobalStation was = RESERVED.get(shadow.id);
		if (was != null && was != claim)
			was.cancelReservation(shadow);
		if (claim == null) {
			RESERVED.remove(shadow.id);
			return;
		}
		claim.reserveFor(shadow);
		RESERVED.put(shadow.id, claim);
	}

	private static void releaseReservation(UUID id, Train shadow) {
		GlobalStation held = RESERVED.remove(id);
		if (held != null && shadow != null)
			held.cancelReservation(shadow);
	}

	/**
	 * The head's stop is preferred; otherwise the first stopped car in consist order.
	 */
	private static GlobalStation stationOf(SableTrain head, List<SableTrain> cars) {
		if (stoppedAt(head) != null)
			return head.currentStation();
		for (SableTrain car : cars) {
			if (stoppedAt(car) != null)
				return car.currentStation();
		}
		return null;
	}

	private static GlobalStation stoppedAt(SableTrain car) {
		return car.stationState() == SableTrain.StationState.STOPPED ? car.currentStation() : null;
	}

	private static double throttleOf(Train shadow, SableTrain train) {
		// throttle is the cruise speed's share of max speed; while no cruise is requested,
		// the last requested one is held.
		float max = shadow.maxSpeed();
		double cruise = Math.max(Math.abs(train.targetSpeed()), Math.abs(train.speed()));
		if (cruise > 0)
			LAST_CRUISE.put(train.id(), cruise);
		else
			cruise = LAST_CRUISE.getOrDefault(train.id(), 0.0);
		return max <= 0 || cruise <= 0 ? 1.0 : Math.min(1.0, cruise / max);
	}

	private static void mirrorStationEvents(Train shadow, SableTrain train, GlobalStation station) {
		GlobalStation was = PARKED.get(train.id());
		// compare by station id rather than by instance.
		UUID wasId = was == null ? null : was.id;
		UUID nowId = station == null ? null : station.id;
		// Nothing fires while the station is unchanged; moving straight between two stations fires
		// departed and then arrived.
		if (Objects.equals(wasId, nowId)) {
			return;
		}
		if (was != null)
			CrnTrainEvents.departed(shadow, was);
		if (station == null) {
			PARKED.remove(train.id());
			LoconauticsConstants.LOGGER.debug("[crn] {} left {}, {}", shadow.name.getString(),
					was == null ? "?" : was.name, CrnTrainEvents.describe(train.id()));
			return;
		}
		PARKED.put(train.id(), station);
		CrnTrainEvents.arrived(shadow, station);
		LoconauticsConstants.LOGGER.debug("[crn] {} reached {}, {}", shadow.name.getString(), station.name,
				CrnTrainEvents.describe(train.id()));
	}

	private static void mirrorSignals(Train shadow, List<SableTrain> cars) {
		// only the occupied group ids matter here; the values stay null.
		shadow.occupiedSignalBlocks.clear();
		for (SableTrain car : cars) {
			for (UUID group : TrainSignals.groupsOf(car.id()))
				shadow.occupiedSignalBlocks.put(group, null);
		}
	}

	private static void mirrorSchedule(Train shadow, SableTrain train, GlobalStation station) {
		SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
		ScheduleRuntime mirror = shadow.runtime;
		boolean running = runtime != null && runtime.schedule != null && !runtime.completed;
		// Without a running schedule, the mirror shows no schedule and no destination but keeps
		// the paused flag.
		if (!running) {
			mirror.schedule = null;
			mirror.paused = runtime != null && runtime.paused;
			setDestination(shadow.navigation, null, 0);
			return;
		}

		Schedule translated = translate(train, runtime.schedule);
		// An empty translation shows PRESENT instead, so a running schedule is never shown as
		// none.
		mirror.schedule = translated.entries.isEmpty() ? PRESENT : translated;
		mirror.paused = runtime.paused;
		mirror.completed = runtime.completed;
		mirror.state = mirrorState(runtime.state);
		mirror.currentEntry = runtime.currentEntry;
		sizePredictions(mirror);

		double remaining = runtime.remainingToTarget();
		// A parked consist has no target, so its destination is cleared while stopped.
		GlobalStation target = station == null ? runtime.targetStation() : null;
		// with no remaining distance known, keep the last one while the destination is unchanged.
		boolean keep = remaining == -1.0 && target != null && target == shadow.navigation.destination;
		// remainingToTarget gives -1.0 when unknown. Example: -1 with the same target keeps the
		// old distance, -1 with a new target gives 0, 120 gives 120.
		setDestination(shadow.navigation, target, keep ? shadow.navigation.distanceToDestination : Math.max(0, remaining == -1.0 ? 0 : remaining));
	}

	private static ScheduleRuntime.State mirrorState(SableScheduleRuntime.State state) {
		// Names other than TURNTABLE must exist in Create's State enum, since valueOf throws for
		// an unknown name.
		return state == SableScheduleRuntime.State.TURNTABLE
				? ScheduleRuntime.State.IN_TRANSIT
				: ScheduleRuntime.State.valueOf(state.name());
	}

	/**
	 * distanceStartedAt keeps the largest distance seen since a destination was set and resets
	 * only when it is cleared. Example: 120 then 80 keeps the start at 120.
	 */
	private static void setDestination(Navigation navigation, GlobalStation destination, double remaining) {
		navigation.destination = destination;
		if (destination == null) {
			navigation.distanceToDestination = 0;
			navigation.distanceStartedAt = 0;
			return;
		}
		navigation.distanceToDestination = remaining;
		if (remaining > navigation.distanceStartedAt)
			navigation.distanceStartedAt = remaining;
	}

	private static void sizePredictions(ScheduleRuntime mirror) {
		// one unknown prediction per schedule entry.
		List<Integer> ticks = mirror.predictionTicks;
		ticks.clear();
		for (int i = 0; i < mirror.schedule.entries.size(); i++) ticks.add(-1);
	}

	/**
	 * Converts by writing the source to a tag and reading it as a Create schedule, so both formats
	 * must agree. A new translation happens only when the runtime holds a different schedule
	 * instance.
	 */
	private static Schedule translate(SableTrain train, com.rallarel.loconautics.content.schedule.Schedule source) {
		TranslatedSchedule cached = SCHEDULES.get(train.id());
		if (cached != null && cached.source() == source) {
			return cached.translated();
		}
		HolderLookup.Provider registries = train.level().registryAccess();
		Schedule translated = Schedule.fromTag(registries, source.write(registries));
		SCHEDULES.put(train.id(), new TranslatedSchedule(source, translated));
		return translated;
	}

	private record TranslatedSchedule(com.rallarel.loconautics.content.schedule.Schedule source, Schedule translated) {
	}

	/**
	 * reversed swaps which outer bogey leads; anchors are seeded here so the carriage has a
	 * position before its first update.
	 */
	private static Carriage buildCarriage(SableTrain train, RailCarriage rail, boolean reversed) {
		List<SableTrain.Bogey> bogeys = train.car().bogeys();
		if (bogeys.size() >= 2) {
			// the two outer bogeys become the carriage's leading and trailing bogeys.
			SableTrain.Bogey lead = bogeys.get(reversed ? 0 : bogeys.size() - 1);
			SableTrain.Bogey trail = bogeys.get(reversed ? bogeys.size() - 1 : 0);
			Carriage carriage = new Carriage(bogeyOf(train, lead), bogeyOf(train, trail), spacingOf(rail));
			seedDimensional(carriage, train, rail, reversed);
			return carriage;
		}
		// one bogey or none: a carriage with only a leading bogey.
		CarriageBogey single = bogeyOf(train, bogeys.isEmpty() ? null : bogeys.get(0));
		Carriage carriage = new Carriage(single, null, spacingOf(rail));
		seedDimensional(carriage, train, rail, reversed);
		return carriage;
	}

	private static CarriageBogey bogeyOf(SableTrain train, SableTrain.Bogey bogey) {
		// Travelling points start empty and are filled later by copyPoints.
		return new CarriageBogey(bogeyBlock(train, bogey), false, null, new TravellingPoint(), new TravellingPoint());
	}

	/**
	 * Reads the block at the bogey's local position in the car's sub-level; falls back to the
	 * small bogey when there is no bogey, the sub-level does not resolve, or the block is not a
	 * bogey.
	 */
	private static AbstractBogeyBlock<?> bogeyBlock(SableTrain train, SableTrain.Bogey bogey) {
		if (bogey == null)
			return (AbstractBogeyBlock<?>) AllBlocks.SMALL_BOGEY.get();
		ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
		if (sub == null)
			return (AbstractBogeyBlock<?>) AllBlocks.SMALL_BOGEY.get();
		BlockPos cell = sub.getPlot().getCenterBlock().offset(bogey.localPos());
		return sub.getLevel().getBlockState(cell).getBlock() instanceof AbstractBogeyBlock<?> block
				? block
				: (AbstractBogeyBlock<?>) AllBlocks.SMALL_BOGEY.get();
	}

	private static int bogeyCount(SableTrain train) {
		return train.car() == null ? 0 : train.car().bogeys().size();
	}

	/**
	 * The two-bogey path uses the same outer-bogey mapping as buildCarriage; otherwise the
	 * carriage's leading and trailing points come from one rail, swapped when reversed.
	 */
	private static void copyPoints(Carriage carriage, SableTrain train, RailCarriage rail, boolean reversed) {
		List<SableTrain.Bogey> bogeys = train.car().bogeys();
		if (carriage.bogeys.getSecond() != null && bogeys.size() >= 2) {
			RailCarriage leadRail = bogeys.get(reversed ? 0 : bogeys.size() - 1).rail();
			RailCarriage trailRail = bogeys.get(reversed ? bogeys.size() - 1 : 0).rail();
			copyRail(leadRail, carriage.leadingBogey(), reversed);
			copyRail(trailRail, carriage.trailingBogey(), reversed);
		} else {
			copyPoint(reversed ? rail.trailing() : rail.leading(), carriage.getLeadingPoint());
			copyPoint(reversed ? rail.leading() : rail.trailing(), carriage.getTrailingPoint());
		}
	}

	private static void copyRail(RailCarriage rail, CarriageBogey bogey, boolean reversed) {
		if (rail == null || bogey == null)
			return;
		copyPoint(reversed ? rail.trailing() : rail.leading(), bogey.leading());
		copyPoint(reversed ? rail.leading() : rail.trailing(), bogey.trailing());
	}

	private static void seedDimensional(Carriage carriage, SableTrain train, RailCarriage rail, boolean reversed) {
		// anchor the carriage between its rail ends, front first; a missing end falls back to the other.
		Carriage.DimensionalCarriageEntity dim = carriage.getDimensional(train.level().dimension());
		Vec3 lead = endOf(rail, reversed);
		Vec3 trail = endOf(rail, !reversed);
		if (lead == null && trail == null)
			return;
		Vec3 frontEnd = lead == null ? trail : lead;
		Vec3 rearEnd = trail == null ? lead : trail;
		// Example: lead (0,0,0) and no trail put both rotation anchors and the position anchor at
		// (0,0,0).
		dim.positionAnchor = frontEnd.add(rearEnd).scale(0.5);
		dim.rotationAnchors.setFirst(frontEnd);
		dim.rotationAnchors.setSecond(rearEnd);
	}

	/**
	 * Copies track location only, sharing node and edge references; a null side leaves the target
	 * as it was.
	 */
	private static void copyPoint(TravellingPoint from, TravellingPoint to) {
		if (from == null || to == null)
			return;
		to.node1 = from.node1;
		to.node2 = from.node2;
		to.edge = from.edge;
		to.position = from.position;
		to.upsideDown = from.upsideDown;
	}

	private static int spacingOf(RailCarriage rail) {
		// Rounded and at least 1. Example: 2.4 gives 2, 0.3 gives 1.
		return Math.max(1, (int) Math.round(rail.bogeySpacing()));
	}

	/**
	 * Rebroadcasts to clients only when the name, owner, colour or icon actually changed.
	 */
	private static void refreshMapIdentity(Train shadow, SableTrain train) {
		Component name = nameOf(train);
		TrainIconType icon = iconOf(train);
		if (name.equals(shadow.name) && Objects.equals(shadow.owner, train.owner())
				&& shadow.mapColorIndex == train.mapColorIndex() && shadow.icon == icon) {
			return;
		}
		shadow.name = name;
		shadow.owner = train.owner();
		shadow.mapColorIndex = train.mapColorIndex();
		shadow.icon = icon;
		CatnipServices.NETWORK.sendToAllClients(new AddTrainPacket(shadow));
	}

	private static TrainIconType iconOf(SableTrain train) {
		// An empty or unparsable icon id gives the default icon.
		if (train.iconType().isEmpty())
			return TrainIconType.getDefault();
		ResourceLocation id = ResourceLocation.tryParse(train.iconType());
		return id == null ? TrainIconType.getDefault() : TrainIconType.byId(id);
	}

	private static Component nameOf(SableTrain train) {
		// NoClassDefFoundError is swallowed, so the fallback name is used when the spawner's name
		// lookup cannot load.
		if (train.level() instanceof ServerLevel level) {
			try {
				String name = SableTrainSpawner.trainName(level, train);
				if (name != null && !name.isBlank())
					return Component.literal(name);
			} catch (NoClassDefFoundError ignored) {
			}
		}
		// Fallback name uses the first 8 characters of the car's UUID.
		return Component.literal("Cart " + train.id().toString().substring(0, 8));
	}

	/**
	 * One laid-out carriage: which car, whether it faces against the consist, and whether it was
	 * built with two bogeys.
	 */
	public record Member(UUID cart, boolean reversed, boolean twoBogeys) {}

	private CreateTrainShadow() {
	}

	/**
	 * Car id to its shadow, filled during sync for every car of each successfully mirrored
	 * consist.
	 */
	private static final Map<UUID, Train> BY_CART = new HashMap<>();

	static {
		PRESENT.cyclic = false;
	}
}
