/*
 * Works out which end of a coupled consist is its front ("nose") and which is its back, as a car,
 * a rail carriage and one travelling point, plus signs that relate each car's drive tangent to
 * that heading. The heading comes from the first of these that exists: a pinned memory, the
 * fastest moving car, a kept memory, then the driver's look or a car's axle. fromChain walks the
 * ordered chain toward that heading, or else projects bogey centres onto it. Per-tick maps are
 * cleared whenever the station tick counter changes; heading memories persist across ticks.
 */
package com.rallarel.loconautics.trainphysics.station;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.debug.TurntableTrace;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class ConsistNose {
    /**
     * When the station tick counter lands on a multiple of this, memories and log keys of cars no
     * longer in the registry are pruned.
     */
    private static final int PRUNE_TICKS = 200;

    /**
     * A resolved front or back: the car, the rail carriage of its chosen bogey (or its carriage),
     * and the travelling point at the outer end. Rail and point are both null when the car has no
     * carriage.
     */
    public record Nose(SableTrain car, RailCarriage rail, TravellingPoint point) {
    }

    /**
     * Owner is the car that set the memory, ref the car whose drive tangent gives the direction,
     * and sign (plus or minus one) multiplies that tangent. An unpinned memory never overwrites a
     * pinned one.
     */
    private record Memory(UUID owner, UUID ref, double sign, boolean pinned) {
    }

    /**
     * dir is the world vector treated as forward, refSign says whether it runs with (1) or against
     * (-1) ref's drive tangent, and source labels it for logs.
     */
    private record Heading(SableTrain ref, Vec3 dir, double refSign, String source) {
    }

    /**
     * Nose per car id, valid only for the current station tick.
     */
    private static final Map<UUID, Nose> CACHE = new HashMap<>();
    /**
     * Tail per car id, with the same lifetime; computeIfAbsent stores no null, so a missing tail
     * is recomputed on every call.
     */
    private static final Map<UUID, Nose> TAILS = new HashMap<>();
    /**
     * Heading memory per car id, copied onto every car of a consist; it survives tick refreshes.
     */
    private static final Map<UUID, Memory> MEMORY = new HashMap<>();
    /**
     * Reference car's drive tangent at pin time, keyed by that car, so traceShapeChange can report
     * a later reversal.
     */
    private static final Map<UUID, Vec3> PIN_CHORD = new HashMap<>();
    // Per-car last-logged nose description; a trace fires only when what picked the nose changes.
    private static final Map<UUID, String> LOGGED = new HashMap<>();
    /**
     * Per-tick walkRelation results keyed "fromId>toId"; A>B and B>A are separate entries.
     */
    private static final Map<String, Integer> RELATIONS = new HashMap<>();
    /**
     * Starts at Integer.MIN_VALUE so the first lookup refreshes.
     */
    private static int cacheTick = Integer.MIN_VALUE;

    public static void clearAll() {
        CACHE.clear();
        TAILS.clear();
        MEMORY.clear();
        PIN_CHORD.clear();
        LOGGED.clear();
        RELATIONS.clear();
    }

    /**
     * Sign is measured against the current nose car's drive tangent: travel (1,0,0) with tangent
     * (-1,0,0) stores -1. Without a nose car or tangent nothing changes, and earlier memory stays.
     */
    public static void pinTravel(SableTrain train, Vec3 travel) {
        SableTrain ref = train == null || travel == null ? null : of(train).car();
        if (ref == null || SableTrainDriver.scheduleDriveTangent(ref) == null) {
            return;
        }
        pin(train, ref, signAgainst(travel, ref));
    }

    /**
     * The train becomes its own reference; sign is -1 when its heading nose (or, lacking that, the
     * driver's look) opposes its drive tangent.
     */
    public static void pinCab(SableTrain train) {
        Vec3 chord = train == null ? null : SableTrainDriver.scheduleDriveTangent(train);
        Vec3 cab = train == null ? null : SableTrainDriver.headingNose(train);
        if (cab == null) {
            cab = train == null ? null : SableTrainDriver.driverLook(train);
        }
        if (chord != null && cab != null) {
            pin(train, train, chord.dot(cab) < 0.0D ? -1.0D : 1.0D);
            return;
        }
        forget(train);            // no real heading: fall back to remember/cab next time
    }

    public static void forget(SableTrain train) {
        UUID id = idOf(train);
        if (id == null) {
            return;
        }
        forget(id);
    }

    /**
     * Removes every entry holding a pinned memory this car owns, which covers the copies on each
     * consist car; unpinned ones stay. Caches are cleared only when something was removed.
     */
    private static void forget(UUID carId) {
        boolean removed = MEMORY.values().removeIf(memory -> memory.pinned() && memory.owner().equals(carId));
        if (removed) {
            CACHE.clear();
            TAILS.clear();
        }
    }

    /**
     * Reports, after a cart event, whether the reference car's tangent now opposes the one
     * recorded at pin time (negative dot). Silent for cars without a pin.
     */
    public static void traceShapeChange(SableTrain train, CartEvent event) {
        UUID id = idOf(train);
        Memory memory = id == null ? null : MEMORY.get(id);
        if (memory == null || !memory.pinned()) {
            return;
        }
        SableTrain ref = memory.ref() == null ? null : SableTrainRegistry.bySubLevel(memory.ref());
        Vec3 was = PIN_CHORD.get(memory.ref());
        Vec3 now = ref == null ? null : SableTrainDriver.scheduleDriveTangent(ref);
        LoconauticsConstants.TRACE.info(
                "[nosepin] car {} after {} pinned sign {} ref {} chord at pin {} now {} flipped {}",
                id, event, memory.sign(), memory.ref(), was, now,
                was != null && now != null && was.dot(now) < 0.0D);
    }

    /**
     * The memory goes onto each consist car and onto train itself, which consistCars may drop, for
     * example when it is derailed. Clearing the per-tick noses makes the pin apply at once.
     */
    private static void pin(SableTrain train, SableTrain ref, double sign) {
        UUID id = idOf(train);
        ServerLevel level = train.level();
        if (id == null || level == null) {
            return;
        }
        Memory memory = new Memory(id, idOf(ref), sign, true);
        store(consistCars(train), memory);
        MEMORY.put(id, memory);
        UUID refId = idOf(ref);
        Vec3 refChord = ref == null ? null : SableTrainDriver.scheduleDriveTangent(ref);
        if (refId != null && refChord != null) {
            PIN_CHORD.put(refId, refChord);
        }
        CACHE.clear();
        TAILS.clear();
    }

    /**
     * Plus one unless the car has a drive tangent whose dot with dir is negative (or NaN); a car
     * with no tangent counts as agreeing.
     */
    private static double signAgainst(Vec3 dir, SableTrain car) {
        Vec3 chord = SableTrainDriver.scheduleDriveTangent(car);
        return chord != null && !(chord.dot(dir) >= 0.0D) ? -1.0D : 1.0D;
    }

    private static void store(List<SableTrain> cars, Memory memory) {
        for (SableTrain car : cars) {
            UUID carId = car.car().subLevelId();
            Memory old = MEMORY.get(carId);
            if (old != null && old.pinned() && !memory.pinned()) {
                continue;
            }
            MEMORY.put(carId, memory);
        }
    }

    private static UUID idOf(SableTrain train) {
        return train == null || train.car() == null ? null : train.car().subLevelId();
    }

    /**
     * A car without an id gets its local nose, uncached. Otherwise the consist nose is computed
     * once per tick, falling back to the local nose.
     */
    public static Nose of(SableTrain train) {
        UUID id = idOf(train);
        if (id == null) {
            return local(train);
        }
        refreshCaches();
        return CACHE.computeIfAbsent(id, key -> {
            Nose consist = fromChain(train, false);
            return consist != null ? consist : local(train);
        });
    }

    /**
     * Same search as of with the heading reversed; falls back to of when nothing is found.
     */
    public static Nose tail(SableTrain train) {
        UUID id = idOf(train);
        if (id == null) {
            return of(train);
        }
        refreshCaches();
        Nose tail = TAILS.computeIfAbsent(id, key -> fromChain(train, true));
        return tail != null ? tail : of(train);
    }

    /**
     * Must run before CACHE, TAILS or RELATIONS are read, since their entries hold for one station
     * tick only.
     */
    private static void refreshCaches() {
        if (cacheTick == TrainStations.stationTickCounter) {
            return;
        }
        cacheTick = TrainStations.stationTickCounter;
        CACHE.clear();
        TAILS.clear();
        RELATIONS.clear();
        // The check uses the counter's own value, so pruning runs on ticks 0, 200, 400 and so on.
        if (cacheTick % PRUNE_TICKS == 0) {
            MEMORY.keySet().removeIf(carId -> SableTrainRegistry.bySubLevel(carId) == null);
            LOGGED.keySet().removeIf(carId -> SableTrainRegistry.bySubLevel(carId) == null);
        }
    }

    public static TravellingPoint point(SableTrain train) {
        return of(train).point();
    }

    public static RailCarriage rail(SableTrain train) {
        return of(train).rail();
    }

    /**
     * Heading refSign times the chain relation from the reference car to the nose car times the
     * nose tangent sign: for example -1, -1 and 1 give 1. Returns 0 when the nose has no tangent
     * or there is no heading; resolving the heading may store an unpinned memory.
     */
    public static int senseOf(SableTrain train) {
        ServerLevel level = train.level();
        UUID id = idOf(train);
        int onNose = level == null || id == null ? 0 : tangentSign(of(train));
        Heading heading = onNose == 0 ? null : heading(consistCars(train));
        if (heading == null) {
            return 0;
        }
        return (int) heading.refSign() * relation(level, heading.ref(), of(train).car()) * onNose;
    }

    public static int frameFlip(SableTrain train) {
        return train == null || train.car() == null ? 1
                : frameFlip(train, of(train));
    }

    /**
     * Chain relation from train to the nose car times the nose tangent sign, or 1 when the level
     * or tangent is missing.
     */
    public static int frameFlip(SableTrain train, Nose nose) {
        ServerLevel level = train == null || train.car() == null ? null : train.level();
        int onNose = level == null ? 0 : tangentSign(nose);
        return onNose == 0 ? 1 : relation(level, train, nose.car()) * onNose;
    }

    /**
     * Uses only x and z, so slope can't change the sign; 0 means the rail tangent or the drive
     * tangent is missing.
     */
    private static int tangentSign(Nose nose) {
        Vec3 tangent = noseTangent(nose);
        Vec3 chord = tangent == null ? null : SableTrainDriver.scheduleDriveTangent(nose.car());
        if (chord == null) {
            return 0;
        }
        return chord.x * tangent.x + chord.z * tangent.z < 0.0D ? -1 : 1;
    }

    private static int relation(ServerLevel level, SableTrain from, SableTrain to) {
        UUID fromId = idOf(from);
        UUID toId = idOf(to);
        if (fromId == null || toId == null || fromId.equals(toId)) {
            return 1;
        }
        return RELATIONS.computeIfAbsent(fromId + ">" + toId,
                key -> walkRelation(level, fromId, toId));
    }

    /**
     * Flips the sign each time a car's tangent opposes the last known tangent; cars without a
     * tangent keep the previous one. Tangents A (1,0,0), B (-1,0,0), C (-1,0,0) from A to C flip
     * once at B, giving -1.
     */
    private static int walkRelation(ServerLevel level, UUID fromId, UUID toId) {
        List<UUID> chain = TrainConsist.orderedChainThisTick(level, fromId);
        int start = chain.indexOf(fromId);
        int end = chain.indexOf(toId);
        SableTrain first = SableTrainRegistry.bySubLevel(fromId);
        SableTrain last = SableTrainRegistry.bySubLevel(toId);
        Vec3 previous = first == null ? null : SableTrainDriver.scheduleDriveTangent(first);
        // When either car is outside the chain, the two tangents are compared directly.
        if (start < 0 || end < 0) {
            return previous != null && last != null && !(signAgainst(previous, last) > 0.0D) ? -1 : 1;
        }
        int step = end > start ? 1 : -1;
        int sign = 1;
        for (int i = start + step; i >= 0 && i < chain.size(); i += step) {
            SableTrain car = SableTrainRegistry.bySubLevel(chain.get(i));
            Vec3 chord = car == null ? null : SableTrainDriver.scheduleDriveTangent(car);
            if (chord != null && previous != null && previous.dot(chord) < 0.0D) {
                sign = -sign;
            }
            previous = chord != null ? chord : previous;
            if (i == end) {
                break;
            }
        }
        return sign;
    }

    /**
     * The end is matched by identity against the rail's leading point; null without a rail or
     * point.
     */
    public static Vec3 wheelPos(SableTrain train) {
        Nose nose = of(train);
        if (nose.rail() == null || nose.point() == null) {
            return null;
        }
        return nose.point() == nose.rail().leading()
                ? nose.rail().leadingPos() : nose.rail().trailingPos();
    }

    public static Vec3 noseTangent(SableTrain train) {
        return train == null || train.car() == null ? null : noseTangent(of(train));
    }

    /**
     * Edge direction at the point's position, turned into a world vector by RailSeams from the
     * edge's first node; null off any edge.
     */
    public static Vec3 noseTangent(Nose nose) {
        TravellingPoint point = nose.point();
        if (point == null || point.edge == null) {
            return null;
        }
        return RailSeams.worldDirOf(point.edge.node1.getLocation(), point.edge.getDirectionAt(point.position));
    }

    /**
     * Tries the ordered chain first. Otherwise the scoutable bogey whose centre reaches farthest
     * along the forward vector wins. Null without a level, id or heading.
     */
    private static Nose fromChain(SableTrain train, boolean tail) {
        ServerLevel level = train.level();
        UUID id = idOf(train);
        if (level == null || id == null) {
            return null;
        }
        List<SableTrain> cars = consistCars(train);
        Heading heading = heading(cars);
        if (heading == null) {
            return null;
        }
        Vec3 ahead = tail ? heading.dir().scale(-1.0D) : heading.dir();
        Nose chained = frontOfChain(level, id, cars, heading, ahead);
        if (chained != null) {
            if (!tail) {
                trace(id, chained, heading, "chain");
            }
            return chained;
        }
        // Projection is the centre dotted with ahead: centres (0,0,0) and (5,0,0) with ahead
        // (1,0,0) pick the second.
        SableTrain bestCar = null;
        SableTrain.Bogey bestBogey = null;
        double bestReach = -Double.MAX_VALUE;
        List<SableTrain> ends = endCars(level, id, cars);
        // endCars is empty for chains under three cars or when an end is missing, and then every
        // car is scanned.
        for (SableTrain car : ends.isEmpty() ? cars : ends) {
            for (SableTrain.Bogey bogey : car.car().bogeys()) {
                if (!scoutable(bogey.rail())) {
                    continue;
                }
                Vector3d center = bogey.rail().center();
                double reach = center.x * ahead.x + center.y * ahead.y + center.z * ahead.z;
                if (reach > bestReach) {
                    bestReach = reach;
                    bestBogey = bogey;
                    bestCar = car;
                }
            }
        }
        if (bestBogey == null) {
            return null;
        }
        Nose projected = new Nose(bestCar, bestBogey.rail(), outerPoint(bestBogey.rail(), ahead));
        if (!tail) {
            trace(id, projected, heading, "projection");
        }
        return projected;
    }

    /**
     * Only noses are traced, never tails. The key keeps just the x and z signs of the direction,
     * so drift doesn't log again but a reversal does; put returns the previous key.
     */
    private static void trace(UUID id, Nose nose, Heading heading, String how) {
        String line = how + " " + heading.source() + " nose car " + shortId(nose.car().car().subLevelId())
                + " ref car " + shortId(heading.ref().car().subLevelId())
                + " dir " + String.format(Locale.ROOT, "%.2f,%.2f,%.2f",
                heading.dir().x, heading.dir().y, heading.dir().z);
        String key = how + heading.source() + nose.car().car().subLevelId()
                + nose.point().node1.getLocation() + signKey(heading.dir());
        if (!key.equals(LOGGED.put(id, key))) {
            LoconauticsConstants.LOGGER.info("[nose2c] consist {} {}", shortId(id), line);
        }
    }

    private static String signKey(Vec3 dir) {
        return (dir.x < 0.0D ? "-" : "+") + (dir.z < 0.0D ? "-" : "+");
    }

    public static String shortId(UUID id) {
        return id == null ? "none" : id.toString().substring(0, 8);
    }

    /**
     * A pinned memory wins, then the fastest moving car, which is saved as unpinned memory. Then
     * kept memory is used unless a driver sits at rank 0 with no car stopping, and last the cab or
     * axle. Null for an empty list or no direction.
     */
    private static Heading heading(List<SableTrain> cars) {
        if (cars.isEmpty()) {
            return null;
        }
        Heading pinned = remembered(cars, true);
        if (pinned != null) {
            return pinned;
        }
        Heading moving = moving(cars);
        if (moving != null) {
            UUID refId = idOf(moving.ref());
            store(cars, new Memory(refId, refId, moving.refSign(), false));
            return moving;
        }
        SableTrain driver = driverCar(cars);
        boolean seated = driver != null && SableTrainDriver.driverRank(driver) == 0;
        if (!seated || stopping(cars)) {
            Heading kept = remembered(cars, false);
            if (kept != null) {
                return kept;
            }
        }
        return cab(cars, driver);
    }

    private static boolean stopping(List<SableTrain> cars) {
        for (SableTrain car : cars) {
            if (car.stationState() == SableTrain.StationState.STOPPING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cars are scanned in id order, so the result doesn't depend on set order; a memory counts
     * only if its ref car is in this consist and still has a tangent.
     */
    private static Heading remembered(List<SableTrain> cars, boolean pinnedOnly) {
        for (SableTrain car : sorted(cars)) {
            Memory memory = MEMORY.get(car.car().subLevelId());
            if (memory == null || pinnedOnly && !memory.pinned()) {
                continue;
            }
            SableTrain ref = carIn(cars, memory.ref());
            Vec3 chord = ref == null ? null : SableTrainDriver.scheduleDriveTangent(ref);
            if (chord != null) {
                return new Heading(ref, chord.scale(memory.sign()), memory.sign(),
                        memory.pinned() ? "pinned" : "memory");
            }
        }
        return null;
    }

    /**
     * Largest absolute speed above 0.02 with a tangent wins, and ties keep the lower id. A speed
     * of -0.5 yields the reversed tangent and refSign -1.
     */
    private static Heading moving(List<SableTrain> cars) {
        SableTrain fastest = null;
        for (SableTrain car : sorted(cars)) {
            if (Math.abs(car.speed()) > 0.02D
                    && (fastest == null || Math.abs(car.speed()) > Math.abs(fastest.speed()))
                    && SableTrainDriver.scheduleDriveTangent(car) != null) {
                fastest = car;
            }
        }
        if (fastest == null) {
            return null;
        }
        Vec3 chord = SableTrainDriver.scheduleDriveTangent(fastest);
        return new Heading(fastest, chord.scale(Math.signum(fastest.speed())),
                Math.signum(fastest.speed()), "motion");
    }

    /**
     * The driver's look comes first, signed against the driver car's tangent; otherwise the first
     * car in id order with an axle heading is used.
     */
    private static Heading cab(List<SableTrain> cars, SableTrain driver) {
        Vec3 look = driver == null ? null : SableTrainDriver.driverLook(driver);
        if (look != null) {
            return new Heading(driver, look, signAgainst(look, driver), "driver");
        }
        for (SableTrain car : sorted(cars)) {
            Vec3 axle = SableTrainDriver.headingNose(car);
            if (axle != null) {
                return new Heading(car, axle, signAgainst(axle, car), "axle");
            }
        }
        return null;
    }

    /**
     * consistCars fills its list from a HashSet, so sorting by id keeps choices between equal cars
     * stable.
     */
    private static List<SableTrain> sorted(List<SableTrain> cars) {
        List<SableTrain> ordered = new ArrayList<>(cars);
        ordered.sort(Comparator.comparing(car -> car.car().subLevelId()));
        return ordered;
    }

    /**
     * Only ranks below 3 count, and ties keep the lower id; null if no car qualifies.
     */
    private static SableTrain driverCar(List<SableTrain> cars) {
        SableTrain best = null;
        int bestRank = 3;
        for (SableTrain car : sorted(cars)) {
            int rank = SableTrainDriver.driverRank(car);
            if (rank < bestRank) {
                best = car;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * Both chain ends must be present in cars, or an empty list is returned.
     */
    private static List<SableTrain> endCars(ServerLevel level, UUID id, List<SableTrain> cars) {
        List<UUID> chain = TrainConsist.orderedChainThisTick(level, id);
        if (chain.size() < 3) {
            return List.of();
        }
        SableTrain first = null;
        SableTrain last = null;
        for (SableTrain car : cars) {
            if (car.car().subLevelId().equals(chain.get(0))) {
                first = car;
            } else if (car.car().subLevelId().equals(chain.get(chain.size() - 1))) {
                last = car;
            }
        }
        return first == null || last == null ? List.of() : List.of(first, last);
    }

    /**
     * At least one of the two points must sit on an edge, and the rail must have a graph and a
     * centre.
     */
    public static boolean scoutable(RailCarriage rail) {
        if (rail == null || rail.graph() == null || rail.center() == null) {
            return false;
        }
        TravellingPoint lead = rail.leading();
        TravellingPoint trail = rail.trailing();
        return lead != null && lead.edge != null || trail != null && trail.edge != null;
    }

    /**
     * Ghost trains use their cached member list plus themselves, and others use this tick's
     * connected set. Unregistered, carriage-less and derailed cars are dropped, and real trains
     * also drop ghosts.
     */
    private static List<SableTrain> consistCars(SableTrain train) {
        boolean ghost = train.isGhost();
        Set<UUID> members = new HashSet<>();
        if (ghost) {
            members.addAll(train.consistCache());
            members.add(idOf(train));
        } else {
            members.addAll(TrainConsist.connectedThisTick(train.level(), idOf(train)));
        }
        List<SableTrain> cars = new ArrayList<>();
        for (UUID other : members) {
            SableTrain car = SableTrainRegistry.bySubLevel(other);
            if (car != null && car.car() != null && !car.isDerailed() && (ghost || !car.isGhost())) {
                cars.add(car);
            }
        }
        return cars;
    }

    /**
     * The vector from the car before ref to the car after it, clamped at the chain ends, is dotted
     * with look; a non-negative result puts the last entry in front. Chain A,B,C with ref B, A at
     * (0,0,0), C at (10,0,0) and look (1,0,0) gives 10, so the search starts at C.
     */
    private static Nose frontOfChain(ServerLevel level, UUID id, List<SableTrain> cars, Heading heading, Vec3 look) {
        List<UUID> chain = TrainConsist.orderedChainThisTick(level, id);
        int at = chain.indexOf(heading.ref().car().subLevelId());
        if (chain.size() < 2 || at < 0) {
            return null;
        }
        Vector3d before = centerOf(carIn(cars, chain.get(Math.max(at - 1, 0))));
        Vector3d after = centerOf(carIn(cars, chain.get(Math.min(at + 1, chain.size() - 1))));
        if (before == null || after == null) {
            return null;
        }
        boolean towardLast = (after.x - before.x) * look.x + (after.y - before.y) * look.y
                + (after.z - before.z) * look.z >= 0.0D;
        int step = towardLast ? -1 : 1;
        // Walks inward and stops at the first car present in cars, returning null there if it has
        // no scoutable bogey.
        for (int i = towardLast ? chain.size() - 1 : 0; i >= 0 && i < chain.size(); i += step) {
            SableTrain end = carIn(cars, chain.get(i));
            if (end == null) {
                continue;
            }
            // The outer bogey is the one farthest from the next car inward, which puts the nose at
            // the free end.
            int inward = i + step;
            SableTrain neighbour = inward < 0 || inward >= chain.size() ? null : carIn(cars, chain.get(inward));
            Vector3d from = neighbour == null ? null : centerOf(neighbour);
            SableTrain.Bogey outer = outerBogey(end, from);
            return outer == null ? null : new Nose(end, outer.rail(), outerPoint(outer.rail(), look));
        }
        return null;
    }

    private static SableTrain carIn(List<SableTrain> cars, UUID id) {
        for (SableTrain car : cars) {
            if (car.car().subLevelId().equals(id)) {
                return car;
            }
        }
        return null;
    }

    private static Vector3d centerOf(SableTrain car) {
        if (car == null) {
            return null;
        }
        Vector3d sum = new Vector3d();
        int count = 0;
        for (SableTrain.Bogey bogey : car.car().bogeys()) {
            if (scoutable(bogey.rail())) {
                sum.add(bogey.rail().center());
                count++;
            }
        }
        return count == 0 ? null : sum.div(count);
    }

    /**
     * Uses squared distance; with from null every gap is zero, so the first scoutable bogey is
     * kept.
     */
    private static SableTrain.Bogey outerBogey(SableTrain car, Vector3d from) {
        SableTrain.Bogey best = null;
        double bestGap = -Double.MAX_VALUE;
        for (SableTrain.Bogey bogey : car.car().bogeys()) {
            if (!scoutable(bogey.rail())) {
                continue;
            }
            double gap = from == null ? 0.0D : bogey.rail().center().distanceSquared(from);
            if (best == null || gap > bestGap) {
                best = bogey;
                bestGap = gap;
            }
        }
        return best;
    }

    /**
     * If only one point is on an edge, that point is used (trail whenever lead is off an edge).
     * With both on edges, lead wins unless lead-minus-trail opposes ahead, and missing data
     * defaults to lead.
     */
    private static TravellingPoint outerPoint(RailCarriage rail, Vec3 ahead) {
        TravellingPoint lead = rail.leading();
        TravellingPoint trail = rail.trailing();
        if (lead == null || lead.edge == null) {
            return trail;
        }
        if (trail == null || trail.edge == null) {
            return lead;
        }
        Vec3 leadPos = rail.leadingPos();
        Vec3 trailPos = rail.trailingPos();
        if (ahead == null || leadPos == null || trailPos == null) {
            return lead;
        }
        return leadPos.subtract(trailPos).dot(ahead) >= 0.0D ? lead : trail;
    }

    /**
     * Front bogey's rail, or the carriage when there are no bogeys or that rail can't be scouted;
     * the outer point faces the car's axle direction.
     */
    private static Nose local(SableTrain train) {
        List<SableTrain.Bogey> bogeys = train.car().bogeys();
        RailCarriage rail = bogeys.isEmpty() ? train.car().carriage()
                : TrainStations.frontBogey(train, bogeys).rail();
        if (!scoutable(rail)) {
            rail = train.car().carriage();
        }
        if (rail == null) {
            return new Nose(train, null, null);
        }
        Nose picked = new Nose(train, rail, outerPoint(rail, SableTrainDriver.axleNose(train)));
        traceGhostNose(train, bogeys, picked);
        return picked;
    }

    /**
     * Ghost trains only, rate-limited per train through TurntableTrace.due; logs each bogey's lead
     * and trail z and which end was picked.
     */
    private static void traceGhostNose(SableTrain train, List<SableTrain.Bogey> bogeys, Nose picked) {
        if (!train.isGhost() || train.level() == null || picked.rail() == null
                || picked.point() == null
                || !TurntableTrace.due("ghostnose" + train.id(), train.level().getGameTime(), 10)) {
            return;
        }
        StringBuilder ends = new StringBuilder();
        for (int i = 0; i < bogeys.size(); i++) {
            RailCarriage r = bogeys.get(i).rail();
            Vec3 a = r == null ? null : r.leadingPos();
            Vec3 b = r == null ? null : r.trailingPos();
            ends.append(" bogey").append(i)
                    .append(" lead z ").append(a == null ? "none" : String.format("%.2f", a.z))
                    .append(" trail z ").append(b == null ? "none" : String.format("%.2f", b.z));
        }
        Vec3 at = picked.point() == picked.rail().leading()
                ? picked.rail().leadingPos() : picked.rail().trailingPos();
        TurntableTrace.log("ghostnose " + shortId(train.id())
                + " speed " + String.format("%.3f", train.speed())
                + " picked " + (picked.point() == picked.rail().leading() ? "leading" : "trailing")
                + " of bogey " + bogeys.indexOf(
                        bogeys.stream().filter(b -> b.rail() == picked.rail()).findFirst().orElse(null))
                + " at z " + (at == null ? "none" : String.format("%.2f", at.z))
                + ends);
    }

    private ConsistNose() {
    }
}
