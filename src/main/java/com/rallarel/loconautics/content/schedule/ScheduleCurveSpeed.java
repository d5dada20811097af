package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.track.BezierConnection;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Speed limit for scheduled trains on curves, when derailing on curves is enabled.
 *
 * Two caps are combined: the safe speed on the curves the consist's bogeys stand on now, and, for the
 * sharpest curve found ahead along the route within stopping distance, the speed from which the train can
 * still brake down to that curve's safe speed. Safe speeds come from {@link CarriageRoll#safeCurveSpeed}
 * for every rolling car of the consist.
 */
public final class ScheduleCurveSpeed {

    /** Ticks between re-reading the consist and walking the route ahead. */
    private static final long REFRESH_TICKS = 10;
    /** Share passed to {@link CarriageRoll#safeCurveSpeed} when rating a curve. */
    private static final double SAFE_SHARE = 0.5;
    /** Share of the given deceleration that braking toward a curve ahead relies on. */
    private static final double BRAKE_SHARE = 0.8;
    /** Extra blocks walked past the stopping distance when looking for curves ahead. */
    private static final double LOOK_MARGIN = 8;

    /** Samples walked along a {@link BezierConnection} to find its sharpest turn. */
    private static final int CURVE_SAMPLES = 16;

    /** Converts blocks per second into blocks per tick. */
    private static final double TICKS_PER_SECOND = 20;

    /** A train's current reading: refreshed every {@link #REFRESH_TICKS}, and between refreshes the
     *  distance travelled since is added up so the curve ahead draws nearer. */
    private static final class Plan {
        /**
         * Starting at half of Long.MIN_VALUE makes the first call refresh. It also keeps now -
         * refreshed from overflowing, which a full Long.MIN_VALUE would do.
         */
        long refreshed = Long.MIN_VALUE / 2;
        /** Rolling cars of the consist, read at the last refresh. */
        List<Rated> cars = List.of();
        /** Gravity magnitude of the level. */
        double gN;
        /** Safe speed of the limiting curve ahead (infinite when none was found), and the distance to it. */
        double aheadCap = Double.POSITIVE_INFINITY;
        /**
         * aheadAt is measured from where the train stood at the last refresh. travelled is
         * subtracted from it to get the distance that remains.
         */
        double aheadAt;
        double travelled;
        /** Last logged cap, in whole blocks per second. */
        double lastCap = Double.NaN;
    }

    /** A car and the roll geometry it is rated by. */
    private record Rated(UUID car, CarriageRoll.Roll roll) {}

    /**
     * Plans are keyed by train id. Entries for trains gone from the registry are pruned on each
     * refresh.
     */
    private static final Map<UUID, Plan> PLANS = new ConcurrentHashMap<>();
    /** Sharpest curvature per connection, computed once. Weak, so a removed track removes its reading. */
    private static final Map<BezierConnection, Double> CURVATURE =
        new WeakHashMap<>();

    private ScheduleCurveSpeed() {}

    /**
     * The fastest the schedule may move this train right now, blocks per tick. Infinite when the curve
     * derail option is off, the train is a ghost, or it has no car in a server level.
     */
    public static double allowedBpt(SableTrain train, TravellingPoint nose, TrackGraph graph,
                                    List<Couple<TrackNode>> route, double decelBpt2) {
        if (!LoconauticsConfig.DERAIL_ON_CURVE.get() || train.isGhost()
                || !(train.level() instanceof ServerLevel level) || train.car() == null) {
            // The plan is dropped, so when the conditions allow a limit again, the first call
            // refreshes at once.
            PLANS.remove(train.id());
            return Double.POSITIVE_INFINITY;
        }
        Plan plan = PLANS.computeIfAbsent(train.id(), id -> new Plan());
        long now = level.getGameTime();
        double speed = Math.abs(train.speed());
        // Braking counts on 80% of the given deceleration, so 0.01 becomes 0.008. The floor keeps
        // the stopping distance and envelope finite when the deceleration is 0 or negative.
        double decel = Math.max(1e-4, decelBpt2 * BRAKE_SHARE);
        if (now - plan.refreshed >= REFRESH_TICKS) {
            refresh(plan, level, train, nose, graph, route, speed, decel, now);
        } else {
            // Speed is in blocks per tick, so each call between refreshes adds one tick of travel.
            plan.travelled += speed;
        }
        double allowed = ruledCap(plan);
        if (Double.isFinite(plan.aheadCap)) {
            // Highest speed from which the curve ahead's cap can still be reached by braking.
            double room = Math.max(0, plan.aheadAt - plan.travelled);
            // v = sqrt(cap² + 2·decel·room). With cap 0.5, decel 0.008 and room 50, that is
            // sqrt(1.05) ≈ 1.02 blocks per tick.
            allowed = Math.min(allowed, Math.sqrt(plan.aheadCap * plan.aheadCap + 2 * decel * room));
        }
        noteChange(plan, train, allowed, speed);
        return allowed;
    }

    private static void refresh(Plan plan, ServerLevel level, SableTrain train, TravellingPoint nose,
                                com.simibubi.create.content.trains.graph.TrackGraph graph,
                                List<Couple<TrackNode>> route, double speed, double decel, long now) {
        plan.refreshed = now;
        // travelled restarts here because aheadAt is measured again from the current position.
        plan.travelled = 0;
        // Drop plans of trains that no longer exist.
        PLANS.keySet().removeIf(id -> SableTrainRegistry.get(id) == null);
        plan.gN = DimensionPhysicsData.getGravity(level).length();

        List<Rated> cars = new ArrayList<>();
        for (UUID id : TrainConsist.orderedConsist(level, train.car().subLevelId())) {
            CarriageRoll.Roll roll = CarriageRoll.rollById(id);
            // Only rolling cars with a positive half are rated. If no car qualifies, every cap
            // stays infinite.
            if (roll != null && roll.rolling && roll.half > 0) cars.add(new Rated(id, roll));
        }
        plan.cars = cars;
        plan.aheadCap = Double.POSITIVE_INFINITY;
        plan.aheadAt = 0;
        if (cars.isEmpty()) return;

        // Walk the stopping distance plus a margin and keep the curve whose braking envelope is lowest.
        double[] best = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0};
        // The lookahead is the stopping distance plus a margin. At 1 block per tick and decel
        // 0.008, that is 62.5 + 8 = 70.5 blocks.
        RouteDistance.walkAhead(nose, graph, route, speed * speed / (2 * decel) + LOOK_MARGIN, (edge, startsAt) -> {
            double cap = capFor(plan, curvatureOf(edge));
            double envelope = Math.sqrt(cap * cap + 2 * decel * startsAt);
            // The lowest envelope wins, not the lowest cap. A gentle curve close by can bind
            // harder than a sharp one far off.
            if (envelope < best[0]) { best[0] = envelope; best[1] = cap; best[2] = startsAt; }
        });
        plan.aheadCap = best[1];
        plan.aheadAt = best[2];
    }

    /** The lowest cap over the curves under the leading and trailing points of every rated car's bogeys. */
    private static double ruledCap(Plan plan) {
        double cap = Double.POSITIVE_INFINITY;
        for (Rated rated : plan.cars) {
            SableTrain car = SableTrainRegistry.bySubLevel(rated.car());
            // Cars not found in the registry are skipped rather than capping at zero.
            if (car == null || car.car() == null) continue;
            for (SableTrain.Bogey bogey : car.car().bogeys()) {
                RailCarriage rail = bogey.rail();
                if (rail == null) continue;
                cap = Math.min(cap, capFor(plan, curvatureOf(rail.leading())));
                cap = Math.min(cap, capFor(plan, curvatureOf(rail.trailing())));
            }
        }
        return cap;
    }

    /** Safe speed for a curvature in blocks per tick, the lowest over the rated cars; infinite on straights. */
    private static double capFor(Plan plan, double curvature) {
        if (curvature <= 0) return Double.POSITIVE_INFINITY;
        double cap = Double.POSITIVE_INFINITY;
        for (Rated rated : plan.cars) {
            cap = Math.min(cap, CarriageRoll.safeCurveSpeed(rated.roll(), plan.gN, curvature, SAFE_SHARE));
        }
        // Blocks per second become blocks per tick: 10 b/s gives 0.5.
        return cap / TICKS_PER_SECOND;
    }

    private static double curvatureOf(TravellingPoint point) {
        return point == null ? 0 : curvatureOf(point.edge);
    }

    /** Only turn edges carry curvature; straight edges read 0. */
    private static double curvatureOf(TrackEdge edge) {
        if (edge == null || !edge.isTurn() || edge.getTurn() == null) return 0;
        // Each connection is measured once and then served from the cache.
        return CURVATURE.computeIfAbsent(edge.getTurn(), ScheduleCurveSpeed::sharpest);
    }

    /** Sharpest heading change per block across the connection, measured on the horizontal plane. */
    private static double sharpest(BezierConnection turn) {
        double worst = 0;
        Vec3 previous = null;
        // Seventeen points (t = 0 to 1 in 16 steps) give up to 15 heading changes.
        Vec3 at = turn.getPosition(0);
        for (int i = 1; i <= CURVE_SAMPLES; i++) {
            Vec3 next = turn.getPosition((double) i / CURVE_SAMPLES);
            // Height is dropped, so a slope alone never counts as a turn.
            Vec3 step = new Vec3(next.x - at.x, 0, next.z - at.z);
            double length = step.length();
            // Zero-length steps are skipped and leave the previous heading in place.
            if (length > 1e-6) {
                Vec3 heading = step.scale(1.0 / length);
                if (previous != null) {
                    // Rounding can push the dot product just past ±1, where acos would return NaN.
                    double turned = Math.acos(Math.max(-1, Math.min(1, previous.dot(heading))));
                    // Dividing by the step length gives radians per block.
                    worst = Math.max(worst, turned / length);
                }
                previous = heading;
            }
            at = next;
        }
        return worst;
    }

    /** Logs the cap whenever its value in whole blocks per second changes. */
    private static void noteChange(Plan plan, SableTrain train, double capBpt, double speed) {
        // Rounding to whole blocks per second keeps small wobbles out of the log. An infinite cap
        // stays infinite, and two infinities compare equal.
        double perSecond = Double.isFinite(capBpt) ? Math.round(capBpt * TICKS_PER_SECOND) : Double.POSITIVE_INFINITY;
        // lastCap starts as NaN, which Double.compare treats as unequal to any number, so the
        // first call always logs.
        if (Double.compare(perSecond, plan.lastCap) == 0) return;
        plan.lastCap = perSecond;
        LoconauticsConstants.LOGGER.info("[curvespeed] train={} allowed={} b/s speed={} b/s ahead cap={} b/s in {} blocks cars={}",
                LogFormat.shortId(train.id()),
                Double.isFinite(capBpt) ? LogFormat.f(capBpt * TICKS_PER_SECOND) : "none",
                LogFormat.f(speed * TICKS_PER_SECOND),
                Double.isFinite(plan.aheadCap) ? LogFormat.f(plan.aheadCap * TICKS_PER_SECOND) : "none",
                LogFormat.f(plan.aheadAt - plan.travelled),
                plan.cars.size());
    }
}
