package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.boiler.BoilerGhost;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.debug.CartMoveTrace;
import com.rallarel.loconautics.trainphysics.debug.GhostConsistTrace;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.spacing.TrainSpacing;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Moves a ghost consist by stepping its Create shadow train. The car states
 * are read back afterwards.
 */
public final class GhostCreateStep {

    /**
     * Hook for the cart state lifecycle. It drops a cart's state on forget and prunes every map to
     * the live ids on retain.
     */
    public static final CartStateStore STORE = new Store();

    /**
     * Keyed by the shadow train's id, not by a cart's id, so all cars of one consist share one
     * state.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Rest gaps per train, remembered together with the cart order they were
     * measured for.
     */
    private static final Map<UUID, Rest> REST = new ConcurrentHashMap<>();

    /**
     * The carts list n cart ids in layout order and the gaps hold n - 1 values. Gap i lies between
     * cart i and cart i + 1.
     */
    private static final record Rest(List<UUID> carts, double[] gaps) {
    }

    /**
     * held holds the gaps left after settling, one per coupling. moved is true only when some gap
     * was actually spread, so the cars need a copy back.
     */
    private record Settled(double[] held, boolean moved) {
    }

    /**
     * Cars whose state was just read off the live carts. The next cold settle
     * of their consist records its gaps in {@link #REST}.
     */
    private static final Set<UUID> FROM_LIVE = ConcurrentHashMap.newKeySet();

    /**
     * Game time of the last standalone settle per train. It limits settling to once per tick.
     */
    private static final Map<UUID, Long> SETTLED = new ConcurrentHashMap<>();

    /**
     * Game time of the last logged warning per id. All messages for one id share this one
     * throttle.
     */
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();

    private static final class State {
        /** Game time of the last successful move. A gap makes the next move settle first. */
        long lastStep = Long.MIN_VALUE / 2;

        /** Layout from the last move, compared to detect a changed consist. */
        List<CreateTrainShadow.Member> layout = List.of();

        /** Game time the points were last held at a portal. */
        long portalHeldAt = Long.MIN_VALUE / 2;

        /** Whether the last tick held rather than ran. */
        boolean held;

        /** Gaps measured at the last cold settle, one per coupling. */
        double[] exactGaps = new double[0];
    }

    /**
     * Static holder only.
     */
    private GhostCreateStep() {
    }

    /** Drop every remembered state and pending read. */
    public static void clear() {
        STATES.clear();
        REST.clear();
        FROM_LIVE.clear();
        SETTLED.clear();
        WARNED.clear();
    }

    public record Outcome(List<SableTrain> cars, boolean held) {
    }

    /**
     * Step one shadow train.
     *
     * <p>
     * The consist moves only when every car is a ghost on valid rails in the
     * same level. Otherwise every car is stopped. {@code split} holds the
     * whole consist as well.</p>
     */
    public static Outcome step(SableTrain ref, boolean split) {
        ServerLevel level = ref.level();
        long now = level.getGameTime();

        Train shadow = CreateTrainShadow.of(ref.id());
        List<SableTrain> cars = shadow == null ? List.of() : CreateTrainShadow.carsOf(shadow);
        // The null check on shadow goes first. A null shadow already gives an empty car list, so
        // shadow.graph is never read on null.
        if (cars.isEmpty() || shadow.graph == null || !cars.contains(ref)) {
            stop(List.of(ref));
            // A train with no shadow is stopped on its own, since there are no other cars to
            // reach.
            warn(ref.id(), now, "no shadow to move train={} shadow={} graph={} cars={}",
                    LogFormat.shortId(ref.id()), shadow != null,
                    shadow != null && shadow.graph != null, cars.size());
            return new Outcome(List.of(ref), false);
        }

        // The sentinel Long.MIN_VALUE / 2 lets now - lastStep stay positive without overflowing,
        // so a new state is always cold.
        State st = STATES.computeIfAbsent(shadow.id, k -> new State());

        String why = holdReason(cars, split);
        if (why != null) {
            stop(cars);
            // Resetting lastStep forces a cold settle on the next move after a hold.
            st.lastStep = Long.MIN_VALUE / 2;
            warn(shadow.id, now, "hold train={} cars={} reason={}",
                    LogFormat.shortId(shadow.id), cars.size(), why);
            return new Outcome(cars, false);
        }

        // Hold while any car's rails no longer sit on their track.
        for (SableTrain c : cars) {
            if (!TrainRailAdvance.railsValid(c)) {
                stop(cars);
                st.lastStep = Long.MIN_VALUE / 2;
                warn(shadow.id, now, "hold train={} reason=a rail of {} no longer sits on its track",
                        LogFormat.shortId(shadow.id), LogFormat.shortId(c.id()));
                return new Outcome(cars, false);
            }
        }

        CreateTrainShadow.refreshFromCars(shadow, cars);
        List<CreateTrainShadow.Member> layout = CreateTrainShadow.membersOf(shadow);

        SableTrain lead = GhostConsist.leader(cars);

        // Boiler and motion state of the lead are updated before its target is read.
        BoilerGhost.step(lead, cars);
        lead.tickMotion();

        // Each car's direction relative to the shadow. Followers copy the
        // lead's target and speed in their own sense.
        double[] sign = new double[cars.size()];
        for (int i = 0; i < sign.length; i++) {
            // Car i is read against layout entry i, so membersOf must list members in the same
            // order and number as carsOf.
            sign[i] = CreateTrainShadow.senseOf(cars.get(i), layout.get(i).reversed());
        }
        int leadIndex = cars.indexOf(lead);
        // shadowTarget is the lead's target in the shadow's sense. For example, lead sense -1 with
        // target 0.4 gives -0.4. A follower of sense +1 then gets -0.4, and one of sense -1 gets
        // 0.4.
        double shadowTarget = lead.targetSpeed() * sign[leadIndex];
        for (int i = 0; i < sign.length; i++) {
            if (i != leadIndex) {
                cars.get(i).setTargetSpeed(shadowTarget * sign[i]);
                cars.get(i).setSpeed(lead.speed() * sign[leadIndex] * sign[i]);
            }
        }

        double speedIn = lead.speed();
        // ghostStep gives this tick's travel distance, which is zero when the lead does not move.
        double ds = TrainSpacing.ghostStep(lead);
        // The points stay put for 20 ticks after a portal hold.
        boolean portalWait = now - st.portalHeldAt < LoconauticsConstants.GHOSTCREATE_PORTAL_RETRY_TICKS;
        if (portalWait) {
            ds = 0.0;
        }

        // Carry the lead's speed to every follower, also on held ticks.
        double carried = lead.speed() * sign[leadIndex];
        for (int i = 0; i < sign.length; i++) {
            if (i != leadIndex) {
                cars.get(i).setSpeed(carried * sign[i]);
            }
        }

        // When ds is 0 and there is no portal wait, st.held keeps its previous value and lastStep
        // is not advanced. The next real move more than one tick later is then cold.
        if (ds != 0.0) {
            st.held = move(shadow, cars, layout, sign, leadIndex, ds, shadowTarget, st, now);
        } else if (portalWait) {
            st.held = true;
        }

        for (int i = 0; i < cars.size(); i++) {
            // s is car i's sense relative to the lead, so traces show speed and distance as each
            // car sees them.
            double s = sign[i] * sign[leadIndex];
            GhostConsistTrace.noteStep(cars.get(i), speedIn * s, ds * s, split, st.held, cars.size(),
                    cars.get(i) == lead ? null : lead);
            CartMoveTrace.step(cars.get(i), ds * s);
        }

        return new Outcome(cars, st.held);
    }

    /** Mark that this cart's state was just read off the real ones. */
    public static void noteFromLive(SableTrain cart) {
        FROM_LIVE.add(cart.id());
    }

    /**
     * The gap of coupling {@code probe} as measured at the last cold settle,
     * or {@link Double#NaN} when there is no state or no such coupling.
     */
    public static double exactGap(Train shadow, int probe) {
        State st = STATES.get(shadow.id);
        return st == null || probe < 0 || probe >= st.exactGaps.length
                ? Double.NaN : st.exactGaps[probe];
    }

    /** Write this train's rest gaps into the tag. */
    public static void writeRest(UUID trainId, CompoundTag out) {
        Rest rest = REST.get(trainId);
        if (rest == null) {
            return;
        }
        ListTag carts = new ListTag();
        for (UUID c : rest.carts()) {
            carts.add(NbtUtils.createUUID(c));
        }
        ListTag gaps = new ListTag();
        for (double g : rest.gaps()) {
            gaps.add(DoubleTag.valueOf(g));
        }
        out.put("RestCarts", carts);
        out.put("RestGaps", gaps);
    }

    /**
     * Load gaps saved by {@link #writeRest}. Saved data whose gap count does
     * not match its cart count is ignored.
     */
    public static void readRest(UUID trainId, CompoundTag tag) {
        // NbtUtils.createUUID stores a UUID as an int array tag, so the list is read with that
        // element type.
        ListTag carts = tag.getList("RestCarts", Tag.TAG_INT_ARRAY);
        ListTag gaps = tag.getList("RestGaps", Tag.TAG_DOUBLE);
        // A missing key or a wrong element type yields an empty list, which is rejected here. n
        // carts must come with exactly n - 1 gaps.
        if (carts.isEmpty() || gaps.size() != carts.size() - 1) {
            return;
        }
        List<UUID> ids = new ArrayList<>(carts.size());
        for (Tag c : carts) {
            ids.add(NbtUtils.loadUUID(c));
        }
        double[] vals = new double[gaps.size()];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = gaps.getDouble(i);
        }
        REST.put(trainId, new Rest(ids, vals));
    }

    /**
     * Settle the gaps of a consist, at most once per train per tick, and only
     * when every car is a ghost on valid rails in the same level.
     */
    public static void settle(SableTrain ref) {
        Train shadow = CreateTrainShadow.of(ref.id());
        List<SableTrain> cars = shadow == null || shadow.graph == null
                ? List.of() : CreateTrainShadow.carsOf(shadow);
        if (cars.size() < 2 || !cars.contains(ref)) {
            return;
        }
        ServerLevel level = ref.level();
        // The default -1 never equals a game time, so a train that has not settled yet always goes
        // ahead.
        if (SETTLED.getOrDefault(shadow.id, -1L) == level.getGameTime()) {
            return;
        }
        for (SableTrain c : cars) {
            if (!c.isGhost() || c.isDerailed() || c.isPhysics() || c.level() != level
                    || !TrainRailAdvance.railsValid(c)) {
                return;
            }
        }
        // Marked before settling, so the other cars of the same consist skip it for the rest of
        // this tick.
        SETTLED.put(shadow.id, level.getGameTime());
        CreateTrainShadow.refreshFromCars(shadow, cars);
        // Passing false means a standalone settle never records a remembered rest.
        Settled settled = settleGaps(shadow, cars, CreateTrainShadow.membersOf(shadow), level, false);
        if (settled.moved()) {
            CreateTrainShadow.copyBack(shadow, cars);
        }
    }

    /**
     * Measure each coupling gap and close any that is shorter than its rest
     * by more than the tolerance.
     *
     * <p>
     * The rest is the remembered gap of the same cart order if there is one,
     * otherwise the nominal one. A long gap stays.</p>
     */
    private static Settled settleGaps(Train shadow, List<SableTrain> cars,
            List<CreateTrainShadow.Member> layout, ServerLevel level, boolean fromLive) {
        // Ids come in layout order. A reordered consist therefore does not match its remembered
        // gaps and falls back to nominal ones.
        List<UUID> ids = layout.stream().map(CreateTrainShadow.Member::cart).toList();
        Rest prev = REST.get(shadow.id);
        boolean sameLayout = prev != null && prev.carts().equals(ids);
        // A remembered rest allows a tighter tolerance than the nominal one.
        double tolerance = sameLayout ? LoconauticsConstants.GHOSTCREATE_GAP_TOLERANCE_BLOCKS : LoconauticsConstants.GHOSTCREATE_NOMINAL_SLACK_BLOCKS;
        double[] held = new double[cars.size() - 1];
        double[] rest = new double[held.length];
        boolean moved = false;
        for (int pair = 0; pair < held.length; pair++) {
            double reported = CreateTrainShadow.gap(shadow, pair + 1);
            double target = sameLayout ? prev.gaps()[pair]
                    : CreateTrainShadow.nominalGap(cars, layout, pair);
            held[pair] = reported;
            // With a remembered layout, an unmeasurable gap keeps the remembered value as rest.
            // Otherwise NaN is carried.
            rest[pair] = Double.isNaN(reported) && sameLayout ? target : reported;
            // Only gaps shorter than target minus tolerance are spread. Long gaps and NaN on
            // either side are left alone.
            if (!Double.isNaN(reported) && !Double.isNaN(target) && reported < target - tolerance) {
                boolean spread = spread(shadow, level, pair + 1, target);
                // Read again, because spread either moved the points or put them back.
                held[pair] = CreateTrainShadow.gap(shadow, pair + 1);
                // When spreading fails, the target is still recorded as rest, so the short
                // measurement is not remembered.
                rest[pair] = spread ? held[pair] : target;
                moved |= spread;
                warn(shadow.id, level.getGameTime(),
                        "handoff gap rejected train={} pair={}to{} measured={} rest={} remembered={} placed={} now={}",
                        LogFormat.shortId(shadow.id), pair, pair + 1,
                        fmt(reported), fmt(target), sameLayout, spread, fmt(held[pair]));
            }
        }
        CreateTrainShadow.holdSpacing(shadow, held);
        // Only a settle that follows a read off live carts replaces the remembered rest.
        if (fromLive) {
            REST.put(shadow.id, new Rest(ids, rest));
        }
        return new Settled(held, moved);
    }

    /**
     * Shift the carriages behind a gap until it is within 0.02 of its rest,
     * up to eight shifts. Every point is put back if it does not get there.
     */
    private static boolean spread(Train t, ServerLevel level, int pair, double rest) {
        List<Pose> snap = poses(t);
        boolean placed = false;
        // The loop makes up to nine measurements and eight shifts. The last pass only measures.
        for (int k = 0; k <= LoconauticsConstants.GHOSTCREATE_REPAIR_STEPS; k++) {
            double gap = CreateTrainShadow.gap(t, pair);
            // A positive value means the gap is too short. For example, rest 3.0 and gap 2.4 give
            // 0.6, so the carriages behind shift by -0.6.
            double short_ = rest - gap;
            if (Double.isNaN(short_)) {
                break;
            }
            if (Math.abs(short_) < LoconauticsConstants.GHOSTCREATE_REPAIR_EPSILON_BLOCKS) {
                placed = true;
                break;
            }
            if (k == LoconauticsConstants.GHOSTCREATE_REPAIR_STEPS || !shift(t, level, pair, -short_)) {
                break;
            }
        }
        if (!placed) {
            // Every point goes back to its snapshot, so a failed spread leaves the train as it
            // was.
            restore(t, snap, level);
        }
        return placed;
    }

    /**
     * Move every carriage from {@code probe} on by {@code distance}, the last
     * one first when moving back. Returns false when any carriage got blocked.
     */
    private static boolean shift(Train t, ServerLevel level, int probe, double distance) {
        int n = t.carriages.size();
        boolean blocked = false;
        // This covers carriages probe through n - 1. probe must be at least 1, because carriage i
        // - 1 is read as the limit. For example, with n = 4, probe = 2 and a negative distance,
        // the order is 3 then 2.
        for (int k = 0; k < n - probe; k++) {
            int i = distance < 0 ? n - 1 - k : probe + k;
            Carriage carriage = t.carriages.get(i);
            // The carriage ahead bounds the move at its trailing point. The carriage behind bounds
            // it at its leading point, and the last carriage has none.
            TravellingPoint limit = t.carriages.get(i - 1).getTrailingPoint();
            TravellingPoint trailing = i == n - 1 ? null
                    : t.carriages.get(i + 1).getLeadingPoint();
            carriage.travel(level, t.graph, distance, limit, trailing, 1);
            blocked |= carriage.blocked;
        }
        // Clear the blocked flags these trial moves left on the points.
        for (TravellingPoint point : pointsOf(t)) {
            point.blocked = false;
        }
        return !blocked;
    }

    /**
     * Configured spacing of a coupling minus its measured gap, or {@code 0}
     * when there is no measurement for it.
     */
    public static double spacingOffset(Train shadow, int probe) {
        double exact = exactGap(shadow, probe);
        // Without a measured gap or a configured spacing for this coupling there is no offset.
        if (Double.isNaN(exact) || probe >= shadow.carriageSpacing.size()) {
            return 0.0;
        }
        return shadow.carriageSpacing.get(probe) - exact;
    }

    /**
     * Log an arrival that Create's own navigation attempted on the shadow.
     */
    public static void noteCreateArrival(Train shadow, GlobalStation station) {
        ServerLevel level = CreateTrainShadow.carsOf(shadow).stream()
                .findFirst().map(SableTrain::level).orElse(null);
        if (level != null) {
            warn(shadow.id, level.getGameTime(),
                    "arriveAt cancelled on the shadow train={} station={}",
                    LogFormat.shortId(shadow.id), station.name);
        }
    }

    /**
     * Step the shadow once.
     *
     * <p>
     * Settles the gaps first when the last step was missed or the layout
     * changed, runs a Create tick on the shadow and copies the result back to
     * the cars. A step that reaches another dimension or over-stresses a
     * coupling is put back. Returns whether the consist is held.</p>
     */
    private static boolean move(
            Train shadow, List<SableTrain> cars, List<CreateTrainShadow.Member> layout,
            double[] sign, int leadIndex, double ds, double shadowTarget, State st, long now
    ) {
        ServerLevel level = cars.get(0).level();

        // A step is cold when any tick was skipped since the last successful move or the layout
        // differs.
        boolean cold = now - st.lastStep > 1L || !layout.equals(st.layout);
        if (cold) {
            // Gaps read off live carts become the remembered rest.
            boolean fromLive = cars.stream().anyMatch(c -> FROM_LIVE.contains(c.id()));
            Settled settled = settleGaps(shadow, cars, layout, level, fromLive);
            // Live marks are used up by a single cold settle.
            cars.forEach(c -> FROM_LIVE.remove(c.id()));
            // exactGaps changes only on a cold settle.
            st.exactGaps = settled.held();
            if (settled.moved()) {
                CreateTrainShadow.copyBack(shadow, cars);
            }
        }

        // Snapshot of the points so that a portal or stress result can be undone.
        List<Pose> baseline = poses(shadow);
        // The shadow moves ds in the lead's sense.
        double speedIn = ds * sign[leadIndex];
        // The step distance is set as the shadow's speed so that its tick covers ds.
        shadow.speed = speedIn;
        shadow.targetSpeed = shadowTarget;

        // Stall and failure state are cleared so the flags read after the tick come from this tick
        // alone.
        shadow.derailed = false;
        shadow.invalid = false;
        shadow.carriageWaitingForChunks = -1;
        shadow.speedBeforeStall = null;

        // No destination during the tick, so the shadow does not arrive anywhere.
        GlobalStation destination = shadow.navigation.destination;
        shadow.navigation.destination = null;
        // The finally block restores the destination even when the tick throws.
        try {
            shadow.tick(level);
        } finally {
            shadow.navigation.destination = destination;
        }

        double speedOut = shadow.speed;
        boolean derailed = shadow.derailed;
        boolean invalid = shadow.invalid;

        boolean end = shadow.carriages.stream().anyMatch(c -> c.blocked);
        boolean portal = crossesPortal(shadow, level.dimension());
        // These flags are reset on the shadow once read, so they never carry into the next tick.
        shadow.derailed = false;
        shadow.invalid = false;

        if (invalid) {
            warn(shadow.id, now, "shadow was marked invalid and reset train={}", LogFormat.shortId(shadow.id));
        }

        // Neither branch updates lastStep, so the next move is cold. A portal hold keeps the
        // speeds. A derailment is treated as over-stress and stops the cars.
        if (portal || derailed) {
            restore(shadow, baseline, level);
            if (portal) {
                st.portalHeldAt = now;
                warn(shadow.id, now,
                        "portal hold train={} the points reached another dimension, held on this side",
                        LogFormat.shortId(shadow.id));
                return true;
            }
            warn(shadow.id, now,
                    "stress hold train={} coupling stress went over the limit, points put back gaps={} spacing={}",
                    LogFormat.shortId(shadow.id), gaps(shadow), shadow.carriageSpacing);
            stop(cars);
            return false;
        }

        CreateTrainShadow.copyBack(shadow, cars);
        st.lastStep = now;
        st.layout = layout;

        // When the tick changed the shadow's speed, hand it back to every car
        // in its own sense.
        if (speedOut != speedIn) {
            for (int i = 0; i < cars.size(); i++) {
                cars.get(i).setSpeed(speedOut * sign[i]);
                // A stopped shadow also clears the targets.
                if (speedOut == 0.0) {
                    cars.get(i).setTargetSpeed(0.0);
                }
            }
        }

        if (end) {
            warn(shadow.id, now, "dead end train={} the points ran out of track, speed zeroed",
                    LogFormat.shortId(shadow.id));
        }
        // A blocked carriage reports the consist as held.
        return end;
    }

    /**
     * Why this consist must not be stepped here, or null to go ahead.
     */
    private static String holdReason(List<SableTrain> cars, boolean split) {
        // split is checked before any car, so a split consist never gets a per-car reason.
        if (split) {
            return "a car of the consist is loaded";
        }
        ServerLevel level = cars.get(0).level();
        for (SableTrain c : cars) {
            if (!c.isGhost()) {
                return LogFormat.shortId(c.id()) + " is loaded";
            }
            if (c.isDerailed() || c.isPhysics()) {
                return LogFormat.shortId(c.id()) + " is derailed";
            }
            // A car with no car() counts as being in another level.
            if (c.level() != level || c.car() == null) {
                return LogFormat.shortId(c.id()) + " is in another level";
            }
        }
        return null;
    }

    private static void stop(List<SableTrain> cars) {
        for (SableTrain c : cars) {
            c.setTargetSpeed(0);
            c.setSpeed(0);
        }
    }

    private static boolean crossesPortal(Train shadow, ResourceKey<Level> home) {
        for (Pose p : poses(shadow)) {
            TravellingPoint tp = p.point();
            // Points not yet on any node are ignored.
            if (tp.node1 == null) {
                continue;
            }
            if (!tp.node1.getLocation().dimension.equals(home)) {
                return true;
            }
            if (tp.edge != null && tp.edge.isInterDimensional()) {
                return true;
            }
        }
        return false;
    }

    private static List<TravellingPoint> pointsOf(Train shadow) {
        // Sized for two bogeys of two points per carriage. Single-bogey carriages add only two.
        List<TravellingPoint> out = new ArrayList<>(shadow.carriages.size() * 4);
        for (Carriage carriage : shadow.carriages) {
            out.add(carriage.leadingBogey().leading());
            out.add(carriage.leadingBogey().trailing());
            if (carriage.isOnTwoBogeys()) {
                out.add(carriage.trailingBogey().leading());
                out.add(carriage.trailingBogey().trailing());
            }
        }
        return out;
    }

    /**
     * Snapshot of a point's track fields. restore writes them back into the same point objects.
     */
    private record Pose(TravellingPoint point, TrackNode node1, TrackNode node2, TrackEdge edge,
            double position, boolean upsideDown) {
    }

    private static List<Pose> poses(Train shadow) {
        List<Pose> out = new ArrayList<>();
        for (TravellingPoint p : pointsOf(shadow)) {
            out.add(new Pose(p, p.node1, p.node2, p.edge, p.position, p.upsideDown));
        }
        return out;
    }

    private static void restore(Train shadow, List<Pose> baseline, ServerLevel level) {
        for (Pose b : baseline) {
            TravellingPoint p = b.point;
            p.node1 = b.node1;
            p.node2 = b.node2;
            p.edge = b.edge;
            p.position = b.position;
            p.upsideDown = b.upsideDown;
            p.blocked = false;
        }
        for (Carriage c : shadow.carriages) {
            // Anchors and entities follow the points after they are put back.
            c.updateContraptionAnchors();
            c.manageEntities(level);
        }
    }

    private static void warn(UUID id, long now, String fmt, Object... args) {
        Long last = WARNED.get(id);
        // Each id logs at most once per 200 ticks. For example, after a warning at 1000 the next
        // one can appear at 1200.
        if (last != null && now - last < LoconauticsConstants.GHOSTCREATE_WARN_TICKS) {
            return;
        }
        WARNED.put(id, now);
        LoconauticsConstants.TRACE.warn("[ghost] " + fmt, args);
    }

    private static String gaps(Train shadow) {
        StringBuilder out = new StringBuilder();
        // Labels match gap(shadow, i). For example, i = 1 prints "0to1".
        for (int i = 1; i < shadow.carriages.size(); i++) {
            out.append(i - 1).append("to").append(i).append('=')
                    .append(fmt(CreateTrainShadow.gap(shadow, i))).append(' ');
        }
        return out.toString().trim();
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot as the decimal separator in logs.
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static final class Store implements CartStateStore {
        @Override
        public void forget(SableTrain c, UUID sub, CartEvent why) {
            FROM_LIVE.remove(c.id());
            Train shadow = CreateTrainShadow.of(c.id());
            if (shadow != null) {
                STATES.remove(shadow.id);
            }
        }

        @Override
        public void retain(Set<UUID> liveT, Set<UUID> liveS) {
            STATES.keySet().retainAll(liveT);
            REST.keySet().retainAll(liveT);
            FROM_LIVE.retainAll(liveT);
            SETTLED.keySet().retainAll(liveT);
            WARNED.keySet().retainAll(liveT);
        }

        @Override
        public String describe(UUID id, UUID ghost) {
            State st = STATES.get(id);
            // An unknown train describes as an empty string.
            return st == null ? "" : "ghostcreate held=" + st.held;
        }
    }
}
