package com.rallarel.loconautics.trainphysics.signal;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.turntable.TurntableSignals;
import com.rallarel.loconautics.compat.computercraft.CcEvents;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.station.ConsistNose;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.foundation.advancement.AllAdvancements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Signal occupancy, reservations and red-signal holds for Sable trains.
 */
public final class TrainSignals {

    /** Deceleration assumed when braking for a signal. */
    static final double SIGNAL_DECELERATION = 0.003;

    /**
     * Clearance kept short of a red signal.
     */
    static final double SIGNAL_STOP_MARGIN = 1.5;

    /** Minimum scan range. */
    static final double SIGNAL_SCAN_MIN = 12.0;

    /**
     * Gap at or below which the approach speed cap drops to zero.
     */
    static final double SIGNAL_STOP_EPSILON = 0.05;

    /** Above this the train counts as moving. */
    static final double SPEED_EPSILON = 1.0e-4;
    /** At or below this a target speed counts as zero. */
    static final double TARGET_EPSILON = 1.0e-6;

    /**
     * Edge group to the trains over it, rebuilt from scratch every tick.
     */
    private static final Map<UUID, Set<UUID>> OCCUPANTS = new HashMap<>();
    /**
     * Held train to the direction of its hold, used to keep scanning that way once stopped.
     */
    private static final Map<UUID, Double> HELD = new HashMap<>();
    /** Last logged maneuver state per train, for change-only diagnostics. */
    private static final Map<UUID, String> MANEUVER_LOG = new HashMap<>();

    /**
     * A group reserved by a train through the given signal boundary.
     */
    private record Reservation(UUID train, UUID boundary) {}

    /** Reservations made this tick; seeds the next tick's previous. */
    private static final Map<UUID, Reservation> RESERVED = new HashMap<>();
    /**
     * Previous tick's reservations, still honoured this tick.
     */
    private static final Map<UUID, Reservation> PREVIOUS = new HashMap<>();

    /**
     * Groups each train claimed through a cross-signal chain; a claim is
     * re-reserved every tick until the train occupies the group or the claim
     * ages out.
     */
    private static final Map<UUID, Map<UUID, ChainClaim>> CHAINS = new HashMap<>();

    /** Age in ticks after which a chain claim expires. */
    private static final int CHAIN_CLAIM_TTL = 1200;

    /**
     * madeAt is TrainStations.stationTickCounter when the claim was made.
     */
    private record ChainClaim(UUID boundary, int madeAt) {}

    /**
     * This tick's reservation wins, else last tick's, so a group does not look free to a train
     * that scans before the holder renews its reservation this tick.
     */
    private static Reservation reservationOf(UUID groupId) {
        Reservation now = RESERVED.get(groupId);
        return now != null ? now : PREVIOUS.get(groupId);
    }

    /**
     * Whether an edge group is reserved for any train, this tick or the
     * previous one.
     *
     * @param groupId edge group UUID
     */
    public static boolean reserved(UUID groupId) {
        return reservationOf(groupId) != null;
    }

    /**
     * Whether a group is reserved through a boundary other than
     * {@code boundaryId}.
     */
    public static boolean reservedOtherThan(UUID groupId, UUID boundaryId) {
        Reservation reservation = reservationOf(groupId);
        return reservation != null && !reservation.boundary().equals(boundaryId);
    }

    /** Whether a physical train occupies the edge group. */
    public static boolean occupied(UUID groupId) {
        Set<UUID> trains = OCCUPANTS.get(groupId);
        return trains != null && !trains.isEmpty();
    }

    /** The physical trains occupying the edge group. */
    public static Set<UUID> occupantsOf(UUID groupId) {
        Set<UUID> trains = OCCUPANTS.get(groupId);
        return trains == null ? Set.of() : Set.copyOf(trains);
    }

    /**
     * The train currently reserving an edge group, or {@code null} when not
     * reserved.
     */
    public static UUID reservedBy(UUID groupId) {
        Reservation reservation = reservationOf(groupId);
        return reservation == null ? null : reservation.train();
    }

    /** Every edge group a physical train currently occupies. */
    public static Set<UUID> groupsOf(UUID trainId) {
        Set<UUID> out = new HashSet<>();
        for (Map.Entry<UUID, Set<UUID>> entry : OCCUPANTS.entrySet()) {
            if (entry.getValue().contains(trainId)) {
                out.add(entry.getKey());
            }
        }
        return out;
    }

    /**
     * Whether the group is occupied by a train other than the named one.
     */
    public static boolean occupiedByOther(UUID groupId, UUID trainId) {
        Set<UUID> trains = OCCUPANTS.get(groupId);
        if (trains == null) return false;
        // Ids in the set are distinct, so more than one entry always includes another train.
        return trains.size() > 1 || (!trains.isEmpty() && !trains.contains(trainId));
    }

    /**
     * Recomputes the edge groups each registered train occupies, rolls this
     * tick's reservations over into the previous buffer, restores chain
     * claims and drops the state of trains that are no longer registered.
     */
    public static void updateOccupancy() {
        // Order matters: this tick's reservations become the previous buffer before RESERVED is
        // cleared, so a reservation stays visible for one more tick after its train last renewed
        // it.
        OCCUPANTS.clear();
        PREVIOUS.clear();
        PREVIOUS.putAll(RESERVED);
        RESERVED.clear();
        Set<UUID> live = new java.util.HashSet<>();
        for (SableTrain train : SableTrainRegistry.all()) {
            live.add(train.id());
            occupy(train);
        }
        // Must run after every train's occupancy is rebuilt, because claims are dropped once their
        // own train occupies the group.
        seedChainClaims(live);
        HELD.keySet().retainAll(live);
        MANEUVER_LOG.keySet().retainAll(live);
        RAN_RED.retainAll(live);
        com.rallarel.loconautics.compat.computercraft.CcControl.retain(live);
        com.rallarel.loconautics.compat.computercraft.CcNetworkEvents.tick();
    }

    /**
     * Drops chain claims whose group the train now occupies or that aged
     * out, and reserves the remaining ones again for this tick.
     */
    private static void seedChainClaims(Set<UUID> live) {
        CHAINS.keySet().retainAll(live);
        CHAINS.forEach((trainId, claims) -> {
            // A claim ends when its own train occupies the group or more than CHAIN_CLAIM_TTL
            // ticks passed; made at tick 500, it is still re-reserved at tick 1700 and dropped at
            // 1701.
            claims.entrySet().removeIf(entry ->
                    OCCUPANTS.getOrDefault(entry.getKey(), Set.of()).contains(trainId)
                            || TrainStations.stationTickCounter - entry.getValue().madeAt() > CHAIN_CLAIM_TTL);
            // Surviving claims go straight into RESERVED, so they count before any train ticks.
            claims.forEach((groupId, claim) -> RESERVED.put(groupId, new Reservation(trainId, claim.boundary())));
        });
        CHAINS.values().removeIf(Map::isEmpty);
    }

    /**
     * Marks the edge groups under each on-track bogey of a train. Derailed
     * trains occupy nothing.
     */
    private static void occupy(SableTrain train) {
        SableTrain.Car car = train.car();
        if (car == null || train.isDerailed()) return;
        if (car.bogeys().isEmpty()) {
            // No bogeys: fall back to the carriage's contact points.
            occupyFrom(car.carriage(), train.id());
            return;
        }
        for (SableTrain.Bogey bogey : car.bogeys()) {
            // A bogey off the track marks nothing; the others mark the groups under both ends of
            // their truck span.
            if (train.isBogeyOffTrack(bogey.localPos())) continue;
            occupyFrom(bogey.rail(), train.id());
        }
    }

    /** Marks a truck span's two contact points. */
    private static void occupyFrom(RailCarriage rail, UUID trainId) {
        if (rail == null) return;
        TrackGraph graph = rail.graph();
        if (graph == null) return;
        occupyAt(graph, rail.leading(), trainId);
        occupyAt(graph, rail.trailing(), trainId);
    }

    private static void occupyAt(TrackGraph graph, TravellingPoint point, UUID trainId) {
        // Points off an edge, or positions with no group, mark nothing.
        if (point == null || point.edge == null) return;
        UUID group = point.edge.getEdgeData().getGroupAtPosition(graph, point.position);
        if (group == null) return;
        OCCUPANTS.computeIfAbsent(group, k -> new java.util.HashSet<>()).add(trainId);
    }

    /**
     * The distance ahead a train scans for the nearest red signal: one and a
     * half braking distances plus the stop margin, never below the minimum.
     *
     * @param speed current speed; its magnitude is used
     */
    static double scanRange(double speed) {
        // Speed 0.3 gives 1.5 × 0.09 / 0.006 + 1.5 = 24.0 blocks; below about 0.205 the result
        // stays at the 12-block minimum.
        double v = Math.abs(speed);
        return Math.max(SIGNAL_SCAN_MIN,
                1.5 * (v * v) / (2.0 * SIGNAL_DECELERATION) + SIGNAL_STOP_MARGIN);
    }

    /**
     * The distance from the stopping point to the nearest red signal ahead
     * in the given direction.
     *
     * @return distance in blocks to the red, or {@code Double.NaN} when none
     *         is ahead
     */
    public static double gapToRed(SableTrain train, double direction) {
        return gapToRed(train, direction, scanRange(Math.abs(train.speed())));
    }

    /// {@link #gapToRed(SableTrain, double)} over an explicit scan range, so a
    /// caller measuring "is a red in reach at all" can widen past the brake
    /// scanRange() of the current speed.
    public static double gapToRed(SableTrain train, double direction, double range) {
        // Measuring passes reserve false, so it never claims groups; the result is shifted back by
        // SignalSnap.stopOffset.
        if (train.isDerailed() || train.isPhysics() || train.car() == null) return Double.NaN;
        if (direction == 0.0) return Double.NaN;
        double distance = distanceToRed(train, Math.signum(direction), range, false);
        return Double.isNaN(distance) ? Double.NaN : distance - SignalSnap.stopOffset;
    }

    private static String fmt(double v) {
        return Double.isNaN(v) ? "none" : String.format("%.2f", v);
    }

    /**
     * Holds a schedule-driven train before a red signal: caps its target
     * speed on the approach and stops it at the signal. Trains not under
     * schedule control are only checked for passing at danger.
     */
    public static void tickSignals(SableTrain train) {
        // Derailed, physics or carless trains drop any hold and their chain claims.
        if (train.isDerailed() || train.isPhysics() || train.car() == null) {
            release(train);
            CHAINS.remove(train.id());
            return;
        }
        AnalogControllerBlockEntity controller = SableTrainDriver.controllerIn(train);
        boolean scheduled = controller != null ? controller.isScheduleControlled()
                : train.isGhost() && train.isScheduleDriven();
        if (!scheduled) {
            release(train);
            CHAINS.remove(train.id());
            awardRedLight(train);
            return;
        }
        // A scheduled train clears its pass-at-danger flag, so a later unscheduled pass counts
        // anew.
        RAN_RED.remove(train.id());
        double speed = train.speed();
        double target = train.targetSpeed();
        Double heldDirection = HELD.get(train.id());
        double direction;
        // Direction comes from motion, then the target, then the held direction; a stopped train
        // with no target and no hold has nothing to check.
        if (Math.abs(speed) > SPEED_EPSILON) {
            direction = Math.signum(speed);
        } else if (Math.abs(target) > TARGET_EPSILON) {
            direction = Math.signum(target);
        } else if (heldDirection != null) {
            direction = heldDirection;
        } else {
            return;
        }
        if (Math.abs(target) > TARGET_EPSILON && Math.signum(target) != direction) {
            // The target points against the motion: drop any hold.
            release(train);
            CHAINS.remove(train.id());
            return;
        }
        // A train not yet held and asked for zero speed is not scanned, so it reserves nothing.
        if (heldDirection == null && Math.abs(target) <= TARGET_EPSILON) return;
        double v = Math.abs(speed);
        double range = scanRange(v);
        double distance = distanceToRed(train, direction, range, true);
        // No red in range ends the hold; chain claims are kept.
        if (Double.isNaN(distance)) {
            release(train);
            return;
        }
        // The cap is the speed that stops within the gap at SIGNAL_DECELERATION: distance 7.5
        // gives gap 6 and a cap of sqrt(0.036), about 0.19; a gap of 0.05 or less caps at zero.
        double gap = distance - SIGNAL_STOP_MARGIN;
        double cap = gap <= SIGNAL_STOP_EPSILON ? 0.0
                : Math.sqrt(2.0 * SIGNAL_DECELERATION * gap);
        // The cap only ever lowers the target; the servo brake is engaged only when it does.
        if (cap < Math.abs(target)) {
            train.setTargetSpeed(direction * cap);
            train.setServoBrake(true);
        }
        // Only a zero cap holds the train; speeds of 0.03 or less are snapped to a stop.
        if (cap > 0) {
            release(train);
            return;
        }
        if (Math.abs(speed) <= 0.03) train.setSpeed(0.0);
        // put returns null only on the first tick of a hold, so the log, announcement and event
        // fire once per hold.
        if (HELD.put(train.id(), direction) == null) {
            LoconauticsConstants.LOGGER.info("[nose2c] car {} holds at red, body direction {} flip {} gap {}",
                    ConsistNose.shortId(train.id()),
                    direction,
                    ConsistNose.frameFlip(train),
                    fmt(gap));
            announce(train, "holding at a red signal");
            CcEvents.queue(train, "train_signal_red", gap);
        }
    }

    /** Whether this train is currently held at a red signal. */
    public static boolean isHeld(UUID trainId) {
        return HELD.containsKey(trainId);
    }

    /**
     * Whether any member of this train's consist is held at a red, either
     * here or by its schedule runtime.
     */
    public static boolean consistHeldAtRed(SableTrain train) {
        for (UUID id : consistOf(train)) {
            SableScheduleRuntime runtime = SableScheduleRuntime.get(id);
            if (HELD.containsKey(id) || (runtime != null && runtime.heldAtSignal())) return true;
        }
        return false;
    }

    /**
     * Counts a pass at danger once per red for a train not under schedule
     * control: queues the event and awards the red-signal advancement to the
     * train's operator, if any.
     */
    private static void awardRedLight(SableTrain train) {
        // A stationary train keeps its flag; the flag clears once no red lies within
        // RED_LIGHT_RANGE ahead, and add fails while it is set, so each red counts once.
        double speed = train.speed();
        if (Math.abs(speed) <= SPEED_EPSILON) return;
        double distance = distanceToRed(train, Math.signum(speed), RED_LIGHT_RANGE, false);
        if (Double.isNaN(distance)) {
            RAN_RED.remove(train.id());
            return;
        }
        if (!RAN_RED.add(train.id())) return;
        CcEvents.queue(train, "train_signal_passed_at_danger", distance);
        AnalogControllerBlockEntity driven = SableTrainDriver.operatedControllerIn(train);
        ServerPlayer player = driven == null ? null : SableTrainDriver.operatorOf(train, driven);
        if (player != null) {
            AllAdvancements.RED_SIGNAL.awardTo(player);
        }
    }

    /**
     * Distance ahead within which a red counts as being passed at danger.
     */
    static final double RED_LIGHT_RANGE = 2.0;

    /** Trains whose current pass at danger is already counted. */
    private static final Set<UUID> RAN_RED = new HashSet<>();

    private static void release(SableTrain train) {
        // Only a train that was actually held announces and queues the clear event.
        if (HELD.remove(train.id()) != null) {
            announce(train, "signal cleared, proceeding");
            CcEvents.queue(train, "train_signal_clear");
        }
    }

    private static void announce(SableTrain train, String text) {
        // The name is the UUID's first eight characters; messages reach every player in the level,
        // only with debug output on.
        String name = train.id().toString().substring(0, 8);
        if (train.level() != null && com.rallarel.loconautics.config.DiagnosticsConfig.debugOutput()) {
            Component line = Component.literal("[loco] train " + name + ": " + text);
            for (ServerPlayer player : train.level().players()) {
                player.sendSystemMessage(line);
            }
        }
    }

    /** Walks ahead of the train's nose and returns the distance to the first red, or NaN. */
    private static double distanceToRed(SableTrain train, double direction, double range,
                                        boolean reserve) {
        RailCarriage carriage = train.car().carriage();
        TrackGraph graph = carriage == null ? null : carriage.graph();
        TravellingPoint origin = TrainStations.nosePoint(train);
        if (graph == null || origin == null || origin.edge == null) return Double.NaN;
        // The walk uses a copy of the nose point, so the train's own nose is not moved.
        TravellingPoint scout = new TravellingPoint(
                origin.node1, origin.node2, origin.edge, origin.position, origin.upsideDown);
        SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
        SignalScan scan = new SignalScan(
                train,
                consistOf(train),
                range,
                reserve,
                runtime == null ? null : runtime.targetStation(),
                runtime == null || !runtime.maneuver() ? null : runtime.maneuverFriends());
        // The walk covers at least CHAIN_REACH blocks even for a short range; SignalScan cuts it
        // off at range unless a chain is open.
        scout.travel(graph, direction * ConsistNose.frameFlip(train)
                        * Math.max(range, CHAIN_REACH),
                routeSelector(runtime, scout.steer(TravellingPoint.SteerDirection.NONE, carriage.upNormal())),
                (distance, pair) -> scan.visit(
                        Math.abs(distance), pair.getFirst(), pair.getSecond().getSecond()),
                scout.ignoreTurns(), scout.ignorePortals());
        scan.finish();
        return scan.stopAt;
    }

    /**
     * Pins the looked-ahead nose to the schedule's remaining route so
     * branches resolve the way the train will actually go, falling back to
     * the given selector where the route has no matching edge.
     */
    private static TravellingPoint.ITrackSelector routeSelector(SableScheduleRuntime runtime,
                                                                TravellingPoint.ITrackSelector fallback) {
        java.util.List<Couple<TrackNode>> live = runtime == null ? null : runtime.leadRail().remainingPath();
        if (live == null || live.isEmpty()) return fallback;
        // The copied path is consumed as branches are taken, leaving the runtime's list untouched.
        java.util.List<Couple<TrackNode>> route = new java.util.ArrayList<>(live);
        return (graph, pair) -> {
            // At each branch the earliest route hop offered as an option is taken and the route up
            // to and including it dropped, so later branches match later hops.
            for (int i = 0; i < route.size(); i++) {
                com.simibubi.create.content.trains.graph.TrackEdge hop = graph.getConnection(route.get(i));
                for (java.util.Map.Entry<TrackNode, com.simibubi.create.content.trains.graph.TrackEdge> option : pair.getSecond()) {
                    if (option.getValue() == hop) {
                        route.subList(0, i + 1).clear();
                        return option;
                    }
                }
            }
            return fallback.apply(graph, pair);
        };
    }

    /**
     * The train itself plus its ghost mates, or else every train carried on
     * a sublevel connected to its own.
     */
    public static Set<UUID> consistOf(SableTrain train) {
        Set<UUID> ids = new HashSet<>();
        ids.add(train.id());
        // Ghost mates define the consist when there are any; connected sublevels are consulted
        // only without them.
        java.util.List<SableTrain> mates = com.rallarel.loconautics.trainphysics.state.CreateTrainShadow.ghostMates(train);
        if (!mates.isEmpty()) {
            mates.forEach(mate -> ids.add(mate.id()));
            return ids;
        }
        UUID subLevel = train.car() == null ? null : train.car().subLevelId();
        if (train.level() == null || subLevel == null) return ids;
        for (UUID other : TrainConsist.connectedSubLevels(train.level(), subLevel)) {
            SableTrain car = SableTrainRegistry.bySubLevel(other);
            if (car != null) ids.add(car.id());
        }
        return ids;
    }

    /**
     * Whether this group, or any group intersecting it, is reserved or
     * occupied by anything outside the consist.
     */
    public static boolean blockedFor(com.simibubi.create.content.trains.signal.SignalEdgeGroup group,
                                     Set<UUID> consist) {
        return blocked(group, consist, new java.util.HashSet<>());
    }

    private static boolean blocked(com.simibubi.create.content.trains.signal.SignalEdgeGroup group,
                                   Set<UUID> consist,
                                   Set<com.simibubi.create.content.trains.signal.SignalEdgeGroup> visited) {
        // The visited set stops cycles through intersecting groups; a group seen before adds
        // nothing.
        if (!visited.add(group)) return false;
        // Create's own reservation, a Create train outside the consist, or a Sable train occupying
        // or reserving it blocks the group.
        boolean held = group.reserved != null || group.trains.stream()
                .anyMatch(train -> !consist.contains(train.id)) || heldBySableTrain(group.id, consist);
        if (held) return true;
        for (UUID crossing : group.intersecting.values()) {
            com.simibubi.create.content.trains.signal.SignalEdgeGroup other =
                    Create.RAILWAYS.signalEdgeGroups.get(crossing);
            if (other != null && blocked(other, consist, visited)) return true;
        }
        return false;
    }

    /** Whether a loco outside the consist occupies or reserves this group. */
    public static boolean heldBySableTrain(UUID groupId, Set<UUID> consist) {
        Set<UUID> occupants = OCCUPANTS.get(groupId);
        // Any single occupant outside the consist is enough.
        if (occupants != null && !consist.containsAll(occupants)) return true;
        Reservation reservation = reservationOf(groupId);
        return reservation != null && !consist.contains(reservation.train());
    }

    /**
     * Minimum distance walked ahead of the nose, so a cross-signal chain can
     * be followed past the brake scan range.
     */
    static final double CHAIN_REACH = 256.0;

    private static final class SignalScan {
        private final SableTrain train;
        private final Set<UUID> consist;
        private final double range;
        private final boolean reserve;
        private final GlobalStation destination;
        private final Set<UUID> former;
        /** Groups and entry signals of the open cross-signal chain. */
        private final Map<UUID, SignalBoundary> chain = new HashMap<>();
        private SignalBoundary chainStart;
        private double chainDistance;

        double stopAt = Double.NaN;
        int seen;

        SignalScan(SableTrain train, Set<UUID> consist, double range,
                   boolean reserve, GlobalStation destination, Set<UUID> former) {
            this.train = train;
            this.former = former;
            this.consist = consist;
            this.range = range;
            this.reserve = reserve;
            this.destination = destination;
        }

        boolean visit(double distance, TrackEdgePoint point, TrackNode ahead) {
            seen++;
            boolean inChain = chainStart != null;
            // The range limit applies only while no cross-signal chain is open; an open chain is
            // followed past range, as far as distanceToRed walks.
            if (!inChain && distance > range) return true;
            // The destination station ends the scan only when approached from this side, so
            // signals beyond it are neither checked nor reserved.
            if (point instanceof GlobalStation station
                    && destination != null && TrainStations.sameStation(station, destination)
                    && station.canApproachFrom(ahead)) {
                return true; // the scan ends at the destination station
            }
            if (!(point instanceof SignalBoundary signal)) return false;
            boolean side = signal.isPrimary(ahead);
            // A maneuvering train ignores aspects and takes the maneuver path instead.
            if (former != null) return visitManeuver(distance, signal, side, ahead);
            // A boundary side with no signal block shows no aspect in this direction and is
            // passed.
            if (signal.blockEntities.get(side).isEmpty()) return false;
            UUID entering = signal.groups.get(side);
            SignalEdgeGroup group = entering == null ? null
                    : Create.RAILWAYS.signalEdgeGroups.get(entering);
            if (group == null) return false;
            boolean cross = signal.types.get(side) == SignalBlock.SignalType.CROSS_SIGNAL;
            boolean blocked = signal.isForcedRed(side) || TrainSignals.blocked(group, consist, new java.util.HashSet<>());
            if (!inChain) {
                // A cross signal opens a chain; chainDistance keeps its distance so the train can
                // be stopped at the chain's entry signal.
                if (cross) { chainStart = signal; chainDistance = distance; chain.put(entering, signal); }
                // A red at a plain signal ends the scan there; a red at a chain's entry cross
                // signal records the stop but walks on, and the chain is then never claimed.
                if (blocked) { stopAt = distance; return !cross; }
                // A clear plain signal outside a chain reserves its group at once.
                if (!cross) { claim(entering, signal); }
                return false; // cross-signal grants at the chain's end
            }
            chain.put(entering, signal);
            // A red anywhere inside an open chain moves the stop back to the chain's entry signal,
            // not the inner signal.
            if (blocked) { stopAt = chainDistance; return !cross; }
            if (cross) return false;
            if (!Double.isNaN(stopAt)) return true; // a red inside the chain already stops the train
            // A chain is granted only when it ends at a clear non-cross signal; its groups,
            // including the closing signal's, are then reserved together.
            chainStart = null; // every chain aspect cleared: signals grant
            claimChain();
            return false;
        }

        /**
         * Scans ahead for a maneuvering train: signal aspects are ignored,
         * the train stops only where another train holds the group or a
         * turntable forces the signal red.
         */
        private boolean visitManeuver(double distance, SignalBoundary signal,
                                      boolean side, TrackNode ahead) {
            UUID entering = signal.groups.get(side);
            SignalEdgeGroup group = entering == null ? null
                    : Create.RAILWAYS.signalEdgeGroups.get(entering);
            if (group == null) return false;
            String why = maneuverHold(signal, side, entering, group, ahead);
            if (why != null) {
                stopAt = distance;
                logOnce(entering, "stop in " + distance(distance) + " m, " + why);
                return true;
            }
            logOnce(entering, null);
            // Without a hold the group is reserved directly; maneuvering trains build no
            // cross-signal chains.
            if (reserve) RESERVED.put(entering, new Reservation(train.id(), signal.getId()));
            return false; // signals do not block maneuvering trains
        }

        private static String distance(double value) {
            return fmt(value);
        }

        /** Logs a maneuver-state change once; a {@code null} line resets it silently. */
        private void logOnce(UUID groupId, String line) {
            // The key joins group and reason, so the same reason at another group logs again; a
            // null line clears the entry without logging.
            String key = line == null ? "" : groupId + line;
            if (key.equals(MANEUVER_LOG.get(train.id()))) return;
            if (line == null) {
                MANEUVER_LOG.remove(train.id());
                return;
            }
            MANEUVER_LOG.put(train.id(), key);
            LoconauticsConstants.LOGGER.info("[maneuver] car {} group {}: {}",
                    ConsistNose.shortId(train.id()), ConsistNose.shortId(groupId), line);
        }

        /**
         * Why a maneuvering train must hold at this group, or {@code null}
         * when it may enter. A turntable-forced signal holds it; otherwise
         * any train outside the consist and its maneuver friends that
         * occupies or reserves the group holds it, except a maneuvering
         * reservation holder, which is ranked by {@link ManeuverPriority}.
         */
        private String maneuverHold(SignalBoundary signal, boolean side, UUID groupId,
                                    SignalEdgeGroup group, TrackNode ahead) {
            // A turntable forcing any signal block on this side red holds the train first,
            // whatever occupies the group.
            for (net.minecraft.core.BlockPos pos : signal.blockEntities.get(side).keySet()) {
                if (TurntableSignals.forcedRed(train.level(), pos)) {
                    return "turntable plate holds the signal at " + pos.toShortString();
                }
            }
            Set<UUID> inside = new HashSet<>(occupantsOf(groupId));
            group.trains.forEach(member -> inside.add(member.id));
            Reservation reservation = reservationOf(groupId);
            UUID holder = reservation == null ? null : reservation.train();
            Set<UUID> foreign = new HashSet<>(inside);
            if (holder != null) foreign.add(holder);
            // The consist and the maneuver friends never hold a group against this train.
            foreign.removeAll(consist);
            foreign.removeAll(former);
            if (foreign.isEmpty()) return null;
            // Who held the group last tick feeds the priority decision.
            Reservation earlier = PREVIOUS.get(groupId);
            UUID earlierHolder = earlier == null ? null : earlier.train();
            // Reads the previous tick's reservation rather than reservationOf, which prefers this
            // tick's.
            boolean selfHolds = earlierHolder != null && consist.contains(earlierHolder);
            // The first foreign train that holds sets the reason; HashSet order decides which is
            // reported when several do.
            for (UUID id : foreign) {
                boolean isInside = inside.contains(id);
                SableTrain other = SableTrainRegistry.get(id);
                // Only a registered maneuvering train that reserves but does not occupy the group
                // is ranked by ManeuverPriority; an occupant or a scheduled holder always holds
                // the group.
                if (!isInside && other != null && ManeuverPriority.isManeuvering(id)) {
                    boolean otherHolds = id.equals(earlierHolder);
                    if (ManeuverPriority.mustWait(train, other, otherHolds, selfHolds, ahead)) {
                        return "yields to maneuvering train " + ConsistNose.shortId(id);
                    }
                } else {
                    return (isInside ? "train " : "reservation of train ") + ConsistNose.shortId(id)
                            + (ManeuverPriority.isManeuvering(id)
                                    ? " (maneuver)" : " (scheduled)") + " holds the group";
                }
            }
            return null;
        }

        void finish() {
            // A chain still open when the walk ends with no red met is claimed as if it had
            // cleared.
            if (chainStart != null && Double.isNaN(stopAt)) claimChain();
        }

        private void claimChain() {
            chain.forEach(this::claim);
            if (reserve) {
                Map<UUID, ChainClaim> held =
                        CHAINS.computeIfAbsent(train.id(), key -> new HashMap<>());
                chain.forEach((groupId, signal) -> held.put(
                        groupId, new ChainClaim(signal.getId(), TrainStations.stationTickCounter)));
            }
            chain.clear();
        }

        private void claim(UUID groupId, SignalBoundary signal) {
            // Measuring scans never claim.
            if (!reserve) return;
            RESERVED.put(groupId, new Reservation(train.id(), signal.getId()));
        }
    }
}
