/*
 * When switched on, this draws each train consist's computed length in the world as debug lines
 * and periodically logs those figures. Every DRAW_PERIOD game ticks, tick groups the registered
 * trains into consists, and report draws a green bar per car centred on its bogey reference point,
 * with white ticks at the bar ends. drawConsist then adds a yellow polyline through the car
 * midpoints, extended at both ends by TrainLength.endReach. On LOG_PERIOD ticks, report logs
 * TrainLength.consistLength beside the polyline length, and logPairs compares expected centre
 * spacing with the actual midpoint gaps. The only shared state is the static enabled flag, flipped
 * by the command branch and read by tick.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.DebugLines;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class LengthTrace {
    /**
     * LOG_PERIOD 40 is a multiple of this, so logging only happens on draw ticks, every fourth one
     * (game time 0, 40, 80 and so on).
     */
    private static final long DRAW_PERIOD = 10;
    private static final long LOG_PERIOD = 40;
    private static final int TTL = 100;
    private static final int CAR_COLOR = 0x00FF33;
    private static final int CONSIST_COLOR = 0xFFFF00;
    private static final int END_COLOR = 0xFFFFFF;
    /**
     * The consist polyline sits higher than the car bars (3.2 versus 2.5 above the reference
     * point), so the two sets of lines do not overlap.
     */
    private static final double CAR_LIFT = 2.5;
    private static final double CONSIST_LIFT = 3.2;
    private static final double END_TICK = 1.0;
    /**
     * Flipped by the "length" command; tick returns at once while it is false.
     */
    private static boolean enabled;

    private LengthTrace() {}

    public static void tick() {
        if (!enabled) return;
        // each consist is reported once, through whichever of its cars comes first
        Set<UUID> seen = new HashSet<>();
        for (SableTrain train : SableTrainRegistry.all()) {
            ServerLevel level = train.level();
            if (level == null || train.car() == null || train.car().subLevelId() == null) continue;
            // The test uses each train's own level time, so trains in different levels are checked
            // against their own clocks.
            if (level.getGameTime() % DRAW_PERIOD != 0) continue;
            // Skips any car already covered by the chain of an earlier consist in this pass.
            if (seen.contains(train.car().subLevelId())) continue;
            List<UUID> chain = TrainConsist.orderedChain(level, train.car().subLevelId());
            seen.addAll(chain);
            // The car's own id is added too, so it is skipped later even if orderedChain left it
            // out.
            seen.add(train.car().subLevelId());
            report(level, chain);
        }
    }

    /**
     * Resolves the chain ids to live trains, draws one bar per car, then the consist polyline, and
     * on log ticks writes the summary and the per-pair lines.
     */
    private static void report(ServerLevel level, List<UUID> chain) {
        List<SableTrain> cars = new ArrayList<>();
        for (UUID id : chain) {
            SableTrain car = SableTrainRegistry.bySubLevel(id);
            // Ids with no registered train or no car are dropped, so cars can be shorter than
            // chain.
            if (car != null && car.car() != null) cars.add(car);
        }
        if (cars.isEmpty()) return;
        boolean log = level.getGameTime() % LOG_PERIOD == 0;

        // The whole consist's length is asked for through the first surviving car's sub level.
        double consist = TrainLength.consistLength(level, cars.get(0).car().subLevelId());
        List<Vector3d> mids = new ArrayList<>();

        StringBuilder detail = new StringBuilder();
        for (SableTrain car : cars) {
            UUID id = car.car().subLevelId();
            ServerSubLevel sub = SubLevelData.resolve(level, id);
            Vector3d[] ref = sub == null ? null : TrainRailAdvance.bogeyReference(sub, car.car());
            double length = TrainLength.carLength(level, car);
            // A car without a resolved sub level or bogey reference is only logged and adds no
            // midpoint, so mids becomes shorter than cars and drawConsist and logPairs both bail
            // out.
            if (ref == null) {
                detail.append(String.format("%n  car %s carLength=%.2f body=none, nothing drawn",
                        LogFormat.shortId(id), length));
                continue;
            }
            mids.add(ref[0]);
            // ref[1] is copied and then normalized, because JOML mutates in place. Scaling it by
            // half the car length gives, for a car length of 12, a 6-block vector, so the bar runs
            // 12 blocks from ref[0]-half to ref[0]+half.
            Vector3d half = new Vector3d(ref[1]).normalize().mul(length / 2.0);
            // ref[0] is copied for the same in-place reason; otherwise the midpoint already stored
            // in mids would move.
            Vec3 from = lifted(new Vector3d(ref[0]).sub(half), CAR_LIFT);
            Vec3 to = lifted(new Vector3d(ref[0]).add(half), CAR_LIFT);
            String slot = "len:" + LogFormat.shortId(id);
            DebugLines.line(level, slot, from, to, CAR_COLOR, 0.125f, TTL);
            DebugLines.line(level, slot + ":a", from, from.add(0, END_TICK, 0), END_COLOR, 0.125f, TTL);
            DebugLines.line(level, slot + ":b", to, to.add(0, END_TICK, 0), END_COLOR, 0.125f, TTL);
            // bogeySpacing is logged as NaN when the car has no carriage.
            detail.append(String.format("%n  car %s carLength=%.2f bogeySpacing=%.2f",
                    LogFormat.shortId(id), length,
                    car.car().carriage() == null ? Double.NaN : car.car().carriage().bogeySpacing()));
        }

        // NaN when drawConsist bails out, which also makes the logged delta NaN.
        double polyline = drawConsist(level, cars, mids);

        if (log) {
            LoconauticsConstants.LOGGER.info(
                    "[lentrace] consist head={} cars={} consistLength={} polyline={} delta={}{}",
                    LogFormat.shortId(cars.get(0).car().subLevelId()), cars.size(),
                    fmt(consist), fmt(polyline), fmt(polyline - consist), detail);
            logPairs(level, cars, mids);
        }
    }

    /**
     * Points run nose, each midpoint in chain order, then tail, and the segment lengths are
     * summed. For example, mids at x=0 and x=10 with an end reach of 5 give points -5, 0, 10, 15
     * and a total of 20.
     */
    private static double drawConsist(ServerLevel level, List<SableTrain> cars, List<Vector3d> mids) {
        if (mids.size() != cars.size() || mids.size() < 2) return Double.NaN;
        List<Vector3d> points = new ArrayList<>();
        // The nose direction points from the second midpoint toward the first, so the nose extends
        // outward beyond the head car.
        Vector3d noseDir = new Vector3d(mids.get(0)).sub(mids.get(1)).normalize();
        points.add(new Vector3d(mids.get(0)).add(noseDir.mul(TrainLength.endReach(level, cars, true))));
        points.addAll(mids);
        int last = mids.size() - 1;
        Vector3d tailDir = new Vector3d(mids.get(last)).sub(mids.get(last - 1)).normalize();
        points.add(new Vector3d(mids.get(last)).add(tailDir.mul(TrainLength.endReach(level, cars, false))));
        double total = 0.0;
        for (int i = 0; i + 1 < points.size(); i++) {
            Vec3 from = lifted(points.get(i), CONSIST_LIFT);
            Vec3 to = lifted(points.get(i + 1), CONSIST_LIFT);
            // Each segment gets its own slot, keyed by the head car's id and the segment index.
            DebugLines.line(level, "len:consist:" + LogFormat.shortId(cars.get(0).car().subLevelId()) + ":" + i,
                    from, to, CONSIST_COLOR, 0.125f, TTL);
            total += points.get(i).distance(points.get(i + 1));
        }
        return total;
    }

    /**
     * For each adjacent pair, logs TrainLength.centerSpacing for the two half lengths beside the
     * measured distance between their midpoints. A single car logs nothing, and any missing
     * midpoint stops it, since the indices would no longer line up.
     */
    private static void logPairs(ServerLevel level, List<SableTrain> cars, List<Vector3d> mids) {
        if (mids.size() != cars.size()) return;
        for (int i = 1; i < cars.size(); i++) {
            double prevHalf = TrainLength.carLength(level, cars.get(i - 1)) / 2.0;
            double half = TrainLength.carLength(level, cars.get(i)) / 2.0;
            LoconauticsConstants.LOGGER.info(
                    "[lentrace] pair {} to {} centerSpacing={} actualMidGap={}",
                    LogFormat.shortId(cars.get(i - 1).car().subLevelId()),
                    LogFormat.shortId(cars.get(i).car().subLevelId()),
                    fmt(TrainLength.centerSpacing(level, cars.get(i - 1), cars.get(i), prevHalf, half)),
                    fmt(mids.get(i - 1).distance(mids.get(i))));
        }
    }

    /**
     * Converts a JOML point to a Minecraft Vec3 raised by lift on y.
     */
    private static Vec3 lifted(Vector3d point, double lift) {
        return new Vec3(point.x, point.y + lift, point.z);
    }

    private static String fmt(double value) {
        return String.format("%.2f", value);
    }

    /**
     * Each run of "length" flips enabled, replies with the new state and a colour key, and returns
     * 1.
     */
    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("length").executes(ctx -> {
            enabled = !enabled;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "length trace " + (enabled ? "on" : "off")
                            + ", green is each car, yellow is the whole consist, white ticks mark car ends"), false);
            return 1;
        }));
    }
}
