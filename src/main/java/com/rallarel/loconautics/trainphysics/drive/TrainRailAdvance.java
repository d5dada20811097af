package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.DebugLines;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.SableRailHop;
import com.rallarel.loconautics.trainphysics.rail.TurnLog;
import com.rallarel.loconautics.trainphysics.rail.TurnMemory;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Moves a Create train's bogeys and span carriage along the track, and answers
 * the per car rail queries: turn ledgers, rail stress, the consist reference,
 * track end checks and probes of the rail that lies ahead.
 */
public final class TrainRailAdvance {

    /*
     * Each carriage's turn ledger, keyed by its sub level id, with the index
     * of the bogey that led when it was written.
     */
    private static final Map<UUID, TurnLog> TURN_LOGS = new HashMap<>();
    /**
     * The bogey index that led when each carriage's turn ledger was last requested. A change
     * clears the ledger, and while the car stands still this decides which end keeps leading.
     */
    private static final Map<UUID, Integer> TURN_LEAD = new HashMap<>();
    /**
     * Each car's worst rail stress since it was last taken. It is merged every tick and removed by
     * takeMaxStress.
     */
    private static final Map<UUID, Stress> MAX_STRESS = new HashMap<>();

    /** How long a hop report's debug markers stay. */
    private static final int HOP_REPORT_TTL = 200;
    /**
     * Debug marker colours for a probe that found rail, for one that did not, and for the heading
     * arrow.
     */
    private static final int HOP_CAN = 0x00FF33;
    private static final int HOP_CANNOT = 0xFF3030;
    private static final int HOP_HEADING = 0x00CCFF;

    /** The worst chord error seen and the bogey that had it. */
    record Stress(double amount, BlockPos bogey) {

    }


    /** The car's current worst rail stress, without resetting it. */
    public static double peekStress(UUID subLevelId) {
        Stress s = MAX_STRESS.get(subLevelId);
        // Zero when nothing has been recorded since the last take or retain.
        return s == null ? 0.0 : s.amount();
    }

    /**
     * Takes the car's worst rail stress and the bogey that was most strained,
     * and resets it.
     */
    @Nullable
    static Stress takeMaxStress(UUID subLevelId) {
        // Null when no trailing bogey measured a chord since the last take.
        return MAX_STRESS.remove(subLevelId);
    }

    /** The carriage's turn ledger, cleared whenever the leading bogey changes. */
    static TurnLog turnLogFor(SableTrain.Car car, int leadIdx) {
        UUID id = car.subLevelId();
        TurnLog log = TURN_LOGS.computeIfAbsent(id, k -> new TurnLog());
        // put returns the previous leader. On a car's first call it is null, so a new ledger is
        // never cleared.
        Integer last = TURN_LEAD.put(id, leadIdx);
        if (last != null && last != leadIdx) {
            // The entries were written with the other end leading, so followers must not replay
            // them.
            log.clear();
        }
        return log;
    }

    /** Forgets the turn logs of every carriage that left play. */
    static void retainTurnLogs(Set<UUID> liveSubLevels) {
        // Every entry whose id is not in the set is dropped; an empty set clears all four stores.
        TURN_LOGS.keySet().retainAll(liveSubLevels);
        TURN_LEAD.keySet().retainAll(liveSubLevels);
        MAX_STRESS.keySet().retainAll(liveSubLevels);
        ConsistTurns.retain(liveSubLevels);
    }

    /**
     * Advances the car's rail chain along the track by train local
     * {@code ds}, driving the bogeys and the span carriage.
     */
    public static void advanceRail(SableTrain.Car car, double ds) {
        advanceRail(car, ds, null);
    }

    /**
     * The pose facing for a car with fewer than two chain bogeys, which has no
     * bogey chord to read a heading from; null otherwise.
     */
    @Nullable
    public static Vec3 loneFacing(ServerSubLevel sub, SableTrain.Car car) {
        // Covers both an empty chain and a single bogey.
        return car.chain().size() < 2 ? SableTrainSpawner.currentFacing(sub, car) : null;
    }

    /**
     * As above, with a facing to use when the bogeys give no chord.
     */
    public static void advanceRail(SableTrain.Car car, double ds, @Nullable Vec3 loneFacing) {
        List<SableTrain.Bogey> bogeys = car.chain();
        if (bogeys.isEmpty()) {
            /* No bogeys: drive the span carriage alone along the track. */
            double loneSign = travelSign(car.carriage(), car.carriage().forward());
            car.carriage().unstick();
            car.carriage().setTravelIntent(ds * loneSign);
            car.carriage().setSpeed(ds * loneSign);
            car.carriage().tick();
            return;
        }

        int n = bogeys.size();
        /*
         * The bogey that leads depends on the travel direction; while standing
         * still the previous leader is kept.
         */
        Integer heldLead = TURN_LEAD.get(car.subLevelId());
        // Speeds under 1e-9 count as standing still. A held leader other than index 0 means the
        // front end was leading, so the direction is kept. For example, with n = 3 and ds = +0.2
        // the leader is 2; once stopped, heldLead = 2 keeps forward true.
        boolean forward = Math.abs(ds) < 1.0e-9 && heldLead != null
                ? heldLead != 0
                : ds >= 0.0;
        // The chain runs rear to front, so forward travel leads with the last bogey. toTail is the
        // step from the leader toward the other end.
        int leadIdx = forward ? n - 1 : 0;
        int toTail = forward ? -1 : 1;
        SableTrain.Bogey leadBogey = bogeys.get(leadIdx);

        /*
         * Every bogey shares the carriage's turn ledger, the leader marked as
         * such, so the followers replay the turns the leader took.
         */
        TurnLog log = turnLogFor(car, leadIdx);
        for (int i = 0; i < n; i++) {
            bogeys.get(i).rail().setTurnLog(log, i == leadIdx);
        }
        /*
         * The consist's shared turn memory, handed to every bogey and the span
         * carriage, only when this car is its train's own car.
         */
        SableTrain owner = SableTrainRegistry.bySubLevel(car.subLevelId());
        // Compared by identity, so a car that is not its registered train's own car gets no shared
        // memory.
        if (owner != null && owner.car() == car) {
            TurnMemory memory = ConsistTurns.memoryFor(owner);
            for (SableTrain.Bogey bogey : bogeys) {
                bogey.rail().setTurnMemory(memory, new TurnMemory.BogeyId(car.subLevelId(), bogey.localPos()));
            }
            car.carriage().setTurnMemory(memory, new TurnMemory.BogeyId(car.subLevelId(), null));
        }

        /*
         * Prune the shared heading ledger below the SLOWEST follower's
         * cursor, so every bogey gets to replay it before it ages out.
         */
        long slowest = Long.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (i != leadIdx) {
                slowest = Math.min(slowest, bogeys.get(i).rail().turnCursor());
            }
        }
        if (slowest != Long.MAX_VALUE) {
            log.pruneBelow(slowest);
        }

        /*
         * From the leader outward, each follower follows the trailing point of
         * the bogey ahead of it.
         */
        for (int i = leadIdx + toTail; i >= 0 && i < n; i += toTail) {
            bogeys.get(i).rail().followPoint(bogeys.get(i - toTail).rail().trailing());
        }
        /* The span carriage follows the lead bogey's leading point. */
        car.carriage().followPoint(leadBogey.rail().leading());

        /*
         * The body forward from the bogey chord, read before the lead bogey
         * moves; without a chord the lone facing, else the lead's rail forward.
         */
        Vec3 bodyFwd = bogeyChordForward(bogeys);
        if (bodyFwd == null) {
            bodyFwd = loneFacing != null ? loneFacing : leadBogey.rail().forward();
        }
        // This applies the hysteresis in travelSign, so a near sideways heading keeps the lead's
        // previous sign.
        double sign = travelSign(leadBogey.rail(), bodyFwd);
        leadBogey.rail().unstick();

        /* The lead bogey advances ds along the track, signed against the body forward. */
        leadBogey.rail().setTravelIntent(ds * sign);
        leadBogey.rail().setSpeed(ds * sign);
        leadBogey.rail().tick();

        /*
         * With a single bogey the span carriage takes the lead bogey's portal
         * and recentres on its leading point; otherwise it drives along the
         * track like the bogeys.
         */
        if (n == 1) {
            car.carriage().setPortal(leadBogey.rail().portal());
            car.carriage().recenterOn(leadBogey.rail().leading(), leadBogey.rail().graph());
        } else {
            double spanSign = travelSign(car.carriage(), bodyFwd);
            car.carriage().unstick();
            car.carriage().setTravelIntent(ds * spanSign);
            car.carriage().setSpeed(ds * spanSign);
            car.carriage().tick();
        }
        /*
         * The trailing bogeys, leader outward to the tail. Each moves ds plus a
         * capped correction of its chord error against the rigid gap; in a
         * docked group the chord is measured to the leader.
         */
        boolean docked = DockGroups.grouped(car);
        // Same walk as the follow point loop above, so each bogey's neighbour ahead has already
        // ticked this tick.
        for (int i = leadIdx + toTail; i >= 0 && i < n; i += toTail) {
            SableTrain.Bogey ahead = docked ? bogeys.get(leadIdx) : bogeys.get(i - toTail);
            SableTrain.Bogey bogey = bogeys.get(i);
            bogey.rail().unstick();
            double bogeySign = travelSign(bogey.rail(), bodyFwd);
            double move = ds * bogeySign;
            Vector3d cAhead = ahead.rail().center();
            Vector3d cThis = bogey.rail().center();
            if (cAhead != null && cThis != null) {
                double chord = cAhead.distance(cThis);
                double rigid = DockGroups.rigidGap(bogey, ahead);
                /* signed: positive when stretched, negative when squeezed */
                double err = chord - rigid;
                // Keeps the largest absolute error. On a tie the earlier bogey stays.
                MAX_STRESS.merge(car.subLevelId(), new Stress(Math.abs(err), bogey.localPos()),

                        (old, now) -> now.amount() > old.amount() ? now : old);

                /* Whether the bogey ahead lies along this bogey's travel direction. */
                Vec3 f = travelDir(bogey.rail());
                // This uses only the horizontal projection of the centre offset onto the travel
                // direction. Zero counts as ahead.
                double toward = (cAhead.x - cThis.x) * f.x + (cAhead.z - cThis.z) * f.z;

                /* Close a stretch or open a squeeze, capped per tick. */
                double cap = 0.5;
                // Example: an error of 0.8 is capped to 0.5, so with ds * sign = 0.2 and the bogey
                // ahead lying forward, move = 0.7. A squeeze of -0.3 in the same case gives move =
                // -0.1.
                double corr = Math.max(-cap, Math.min(cap, err));
                move += toward >= 0.0 ? corr : -corr;
            }
            // The intent keeps the uncorrected ds * sign, while the speed carries the correction.
            bogey.rail().setTravelIntent(ds * bogeySign);
            bogey.rail().setSpeed(move);
            bogey.rail().tick();
        }
        /* Independent bogeys drive on their own. */
        for (SableTrain.Bogey other : car.bogeys()) {
            // These come from car.bogeys() rather than the chain. They get no chord correction.
            if (!other.rail().isIndependent())
                continue;
            double otherSign = travelSign(other.rail(), bodyFwd);
            other.rail().unstick();
            other.rail().setTravelIntent(ds * otherSign);
            other.rail().setSpeed(ds * otherSign);
            other.rail().tick();
        }

    }

    /**
     * Animates the bogey block entities' wheels for the distance the train
     * moved.
     */
    static void animateBogeyWheels(SableTrain.Car car, ServerSubLevel sub, double ds) {
        // Only an exact zero is skipped. Any other ds animates by its magnitude, whichever way the
        // train moves.
        if (ds == 0.0)
            return;
        float distanceMoved = (float) Math.abs(ds);
        ServerLevel subLevel = sub.getLevel();
        for (SableTrain.Bogey bogey : car.bogeys()) {
            // In a docked group the block is looked up on the owning sub level's plot, not
            // necessarily on sub.
            BlockPos worldPos = DockGroups.ownerOf(bogey, sub).getPlot().getCenterBlock().offset(bogey.localPos());
            if (subLevel.getBlockEntity(worldPos) instanceof AbstractBogeyBlockEntity be) {
                be.animate(distanceMoved);
            }
        }
    }

    /**
     * Seeds a rail's persisted travel sign against the body forward.
     */
    public static void seedTravelSign(RailCarriage rail, Vec3 bodyFwd) {
        // The returned sign is discarded. The call is made only for the sign it stores on the
        // rail.
        travelSign(rail, bodyFwd);
    }

    /**
     * The signed rail travel direction of one rail against the body forward,
     * with hysteresis: it flips only once the rail is clearly aligned the
     * OTHER way, so a heading near sideways does not chatter. Persisted on the
     * rail.
     */
    static double travelSign(RailCarriage rail, Vec3 bodyFwd) {
        double dot = travelDot(rail, bodyFwd);
        double sign = rail.lastTravelSign();
        // A stored sign of zero falls into the forward branch. A dot within [-0.09, 0.09] never
        // flips the sign. For example, with a sign of +1, a dot of -0.05 keeps +1 and a dot of
        // -0.2 flips to -1.
        if (sign >= 0.0) {
            if (dot < -0.09)
                sign = -1.0;     // clearly aligned backward
        } else if (dot > 0.09)
            sign = 1.0;           // clearly aligned forward
        rail.setLastTravelSign(sign);
        return sign;
    }

    /** Horizontal dot of the rail's travel direction with the body forward: positive when aligned. */
    static double travelDot(RailCarriage rail, Vec3 bodyFwd) {
        Vec3 f = travelDir(rail);
        // Y is ignored, and neither vector is normalised here, so the magnitude follows the
        // inputs.
        return f.x * bodyFwd.x + f.z * bodyFwd.z;
    }

    /**
     * The rail's travel direction scaled by its persisted travel sign.
     */
    @Nullable
    static Vec3 bodyForward(RailCarriage rail) {
        Vec3 dir = travelDir(rail);
        // The direction is flipped by the stored sign, so a rail whose sign is -1 reports the
        // opposite of its edge direction.
        return dir == null ? null : dir.scale(rail.lastTravelSign());
    }

    /** The rail's edge tangent, or its forward when it has none. */
    static Vec3 travelDir(RailCarriage rail) {
        Vec3 tangent = rail.edgeTangent();
        return tangent != null ? tangent : rail.forward();
    }

    /**
     * The unit chord from the rear to the front bogey, or null with fewer than
     * two bogeys, an unknown centre or a degenerate chord.
     */
    public static Vec3 bogeyChordForward(List<SableTrain.Bogey> bogeys) {
        if (bogeys.size() < 2)
            return null;
        Vector3d rear = bogeys.get(0).rail().center();
        Vector3d front = bogeys.get(bogeys.size() - 1).rail().center();
        if (rear == null || front == null)
            return null;
        Vector3d chord = new Vector3d(front).sub(rear);
        // A squared length of 1e-9 is a chord about 3.2e-5 long. Anything shorter gives no usable
        // direction.
        if (chord.lengthSquared() < 1e-9)
            return null;
        chord.normalize();
        return new Vec3(chord.x, chord.y, chord.z);
    }

    /**
     * The consist reference pose as {@code {centre, unit axis}}: from the
     * bogey centre chord, else the wheel point chord, else a lone bogey's
     * edge tangent. Null when none is known.
     */
    static Vector3d[] bogeyReference(SableTrain.Car car) {
        return bogeyReference(null, car);
    }

    /**
     * As above, with the carriage's sub level so an axis not taken from the
     * bogey centre chord is turned to agree with the body facing. Without the
     * sub level the axis is returned as measured.
     */
    public static Vector3d[] bogeyReference(ServerSubLevel sub, SableTrain.Car car) {
        List<SableTrain.Bogey> bogeys = car.chain();
        if (bogeys.isEmpty())
            return null;

        /* The chord between the outer bogeys' centres. */
        if (bogeys.size() >= 2) {
            Vector3d frontC = bogeys.get(bogeys.size() - 1).rail().center();
            Vector3d rearC = bogeys.get(0).rail().center();
            if (frontC != null && rearC != null) {
                Vector3d chord = new Vector3d(frontC).sub(rearC);
                if (chord.lengthSquared() >= 1e-9) {
                    // The centre chord axis is returned as measured, rear to front, and is never
                    // passed through faceLikeBody.
                    return new Vector3d[] {
                            new Vector3d(frontC).add(rearC).mul(0.5),
                            chord.normalize()
                    };
                }
            }
        }

        /* Next the chord from the rear bogey's trailing point to the front bogey's leading point. */
        Vec3 frontP = bogeys.get(bogeys.size() - 1).rail().leadingPos();
        Vec3 rearP = bogeys.get(0).rail().trailingPos();
        if (frontP != null && rearP != null) {
            Vector3d front = new Vector3d(frontP.x, frontP.y, frontP.z);
            Vector3d rear = new Vector3d(rearP.x, rearP.y, rearP.z);
            Vector3d chord = new Vector3d(front).sub(rear);
            if (chord.lengthSquared() >= 1e-9) {
                Vector3d mid = new Vector3d(front).add(rear).mul(0.5);
                // The wheel point chord is turned to the body facing before it is returned.
                return new Vector3d[] { mid, faceLikeBody(sub, car, chord.normalize()) };
            }
        }

        /* Otherwise the first bogey's centre and edge tangent. */
        RailCarriage rail = bogeys.get(0).rail();
        Vector3d c = rail.center();
        Vec3 t = rail.edgeTangent();
        if (c == null || t == null) {
            return null;
        }
        return new Vector3d[] { c, faceLikeBody(sub, car, new Vector3d(t.x, t.y, t.z)) };
    }

    /**
     * Flips an axis to agree with the body facing; unchanged without a sub
     * level.
     */
    private static Vector3d faceLikeBody(ServerSubLevel sub, SableTrain.Car car, Vector3d dir) {
        if (sub == null) {
            return dir;
        }
        Vec3 facing = SableTrainSpawner.currentFacing(sub, car);
        // Only the horizontal dot decides. An axis exactly perpendicular to the facing is left as
        // it is.
        return dir.x * facing.x + dir.z * facing.z < 0.0 ? dir.negate() : dir;
    }

    /**
     * The bogeys' anchor in the sub level: the dock anchor when there is one,
     * otherwise the midpoint of the outer bogeys' block centres. Null when the
     * car has no bogeys.
     */
    public static Vector3d bogeyAnchorLocal(ServerSubLevel sub, SableTrain.Car car) {
        Vector3d docked = DockGroups.anchorLocal(sub, car);
        if (docked != null) {
            return docked;
        }
        List<SableTrain.Bogey> bogeys = car.chain();
        if (bogeys.isEmpty()) {
            return null;
        }
        BlockPos plot = sub.getPlot().getCenterBlock();
        BlockPos first = plot.offset(bogeys.get(0).localPos());
        BlockPos last = plot.offset(bogeys.get(bogeys.size() - 1).localPos());
        // The +0.5 moves to the block centre. For example, outer bogeys at x = 10 and x = 14 give
        // an anchor x of 12.5.
        return new Vector3d(
                (first.getX() + last.getX()) * 0.5 + 0.5,
                (first.getY() + last.getY()) * 0.5 + 0.5,
                (first.getZ() + last.getZ()) * 0.5 + 0.5);
    }

    /**
     * Whether the train's rails still hold valid edges. Bogeys that are off
     * the track do not count; the span carriage is checked but only decides
     * for a bogeyless car.
     */
    public static boolean railsValid(SableTrain train) {
        SableTrain.Car car = train.car();
        if (car.bogeys().isEmpty()) {
            // With no bogeys, the span carriage alone decides.
            return car.carriage().edgesValid();
        }
        if (car.carriage() != null) {
            car.carriage().edgesValid();
        }
        // This stays true when every bogey is off the track.
        boolean valid = true;
        for (SableTrain.Bogey bogey : car.bogeys()) {
            boolean edges = bogey.rail().edgesValid();
            if (!train.isBogeyOffTrack(bogey.localPos())) {
                valid &= edges;
            }
        }
        return valid;
    }

    /** Whether any of the car's rail points is far away. */
    public static boolean anyPointFar(SableTrain.Car car) {
        if (car.carriage() != null && car.carriage().anyPointFar()) {
            return true;
        }
        for (SableTrain.Bogey b : car.bogeys()) {
            if (b.rail() != null && b.rail().anyPointFar()) {
                return true;
            }
        }
        return false;
    }

    /** Whether an on-track chain bogey reached the track end with a far point. */
    static boolean anyEndedFar(SableTrain.Car car, SableTrain train) {
        for (SableTrain.Bogey b : car.chain()) {
            if (!train.isBogeyOffTrack(b.localPos()) && b.rail().reachedEnd()
                    && (b.rail().isFar(b.rail().leading()) || b.rail().isFar(b.rail().trailing()))) {
                return true;
            }
        }
        // The span carriage counts only for a bogeyless car.
        return car.bogeys().isEmpty() && car.carriage().reachedEnd() && car.carriage().anyPointFar();
    }

    /** Whether any of the car's rails waits on a portal. */
    public static boolean anyPendingPortal(SableTrain.Car car) {
        if (car.carriage().pendingPortal() != null) {
            return true;
        }
        for (SableTrain.Bogey b : car.bogeys()) {
            if (b.rail().pendingPortal() != null) {
                return true;
            }
        }
        return false;
    }

    /** Whether any chain bogey, or the span of a bogeyless car, reached the track end. */
    public static boolean anyReachedEnd(SableTrain.Car car) {
        // With bogeys, only the chain is checked and the span carriage is ignored.
        if (car.bogeys().isEmpty()) {
            return car.carriage().reachedEnd();
        }
        for (SableTrain.Bogey b : car.chain()) {
            if (b.rail().reachedEnd()) {
                return true;
            }
        }
        return false;
    }

    /** Whether an on-track chain bogey reached the track end. */
    static boolean anyRailedReachedEnd(SableTrain.Car car, SableTrain train) {
        for (SableTrain.Bogey b : car.chain()) {
            if (!train.isBogeyOffTrack(b.localPos()) && b.rail().reachedEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Welds every on-track rail that reached the track end onto the rail found
     * ahead of it. True when at least one welded.
     */
    static boolean weldEndedFollowers(ServerSubLevel bodySub, SableTrain.Car car, SableTrain train) {
        // No early exit: every ended on-track bogey gets its own weld attempt in the loop below.
        Vec3 up = SableTrainDriver.bodyUpWorld(bodySub);
        if (car.bogeys().isEmpty()) {
            Vector3d c = car.carriage().center();
            return c != null && car.carriage().reachedEnd() && weldFollower(bodySub, car.carriage(), "span",
                    new Vec3(c.x, c.y, c.z), outwardOf(car.carriage(), bodySub, car, train), up);
        }
        boolean welded = false;
        for (int i = 0; i < car.bogeys().size(); i++) {
            SableTrain.Bogey b = car.bogeys().get(i);
            if (!train.isBogeyOffTrack(b.localPos()) && b.rail().reachedEnd() && weldFollower(bodySub, b.rail(),
                    "b" + i, wheelProbe(bodySub, b), outwardOf(b.rail(), bodySub, car, train), up)) {
                welded = true;
            }
        }
        return welded;
    }

    /**
     * The direction off the rail's end: its railhead outward, or else the body
     * forward turned to the train's direction of travel.
     */
    static Vec3 outwardOf(RailCarriage rail, ServerSubLevel bodySub, SableTrain.Car car, SableTrain train) {
        Vec3 outward = rail.railheadOutward();
        if (outward != null) {
            return outward;
        }
        Vector3d t = bodyForwardWorld(bodySub, car);
        Vec3 tan = new Vec3(t.x, t.y, t.z);
        // A negative train speed turns the tangent around, so the probe sweeps the way the train
        // is moving.
        return train.speed() < 0.0 ? tan.scale(-1.0) : tan;
    }

    /** One line per rail saying whether it could hop onto rail ahead, with debug markers. */
    public static List<String> hopReport(SableTrain train) {
        List<String> out = new ArrayList<>();
        SableTrain.Car car = train.car();
        ServerLevel level = train.level();
        // A train with no level is reported the same way as an unloaded sub level.
        ServerSubLevel sub = level == null ? null : SubLevelData.resolve(level, car.subLevelId());
        if (sub == null) {
            out.add("the car's sub level is not loaded, nothing to probe");
            return out;
        }
        Vec3 up = SableTrainDriver.bodyUpWorld(sub);
        if (car.bogeys().isEmpty()) {
            Vector3d c = car.carriage().center();
            reportFollower(out, level, sub, car, train, "span", car.carriage(),
                    c == null ? null : new Vec3(c.x, c.y, c.z), up);
            return out;
        }
        for (int i = 0; i < car.bogeys().size(); i++) {
            SableTrain.Bogey b = car.bogeys().get(i);
            reportFollower(out, level, sub, car, train, "b" + i, b.rail(), wheelProbe(sub, b), up);
        }
        return out;
    }

    private static String xyz(Vec3 v) {
        return v == null ? "null"
                : String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    private static void reportFollower(List<String> out, ServerLevel level, ServerSubLevel sub, SableTrain.Car car,
            SableTrain train, String name, RailCarriage rail, Vec3 probe, Vec3 up) {
        if (probe == null) {
            out.add(name + " has no rail position");
            return;
        }
        Vec3 outward = outwardOf(rail, sub, car, train);
        SableRailHop.Probe found = rail.railAheadProbe(level, sub, probe, outward, up, true);
        // The heading arrow is two blocks long along the outward direction, drawn whether or not
        // rail was found.
        DebugLines.arrow(level, "hopwhere_dir_" + name, probe, probe.add(outward.scale(2.0)), HOP_HEADING, 0.125F,
                HOP_REPORT_TTL);
        if (found != null && found.hit() != null) {
            DebugLines.column(level, "hopwhere_" + name, found.hit().railPoint(), HOP_CAN, HOP_REPORT_TTL);
            out.add(String.format("%s CAN hop %.2f ahead onto %s at %s", name, found.step(),
                    found.hit().sub() == null ? "the world" : LogFormat.shortId(found.hit().sub()),
                    xyz(found.hit().railPoint())));
            return;
        }
        DebugLines.column(level, "hopwhere_" + name, probe, HOP_CANNOT, HOP_REPORT_TTL);
        out.add(String.format("%s CANNOT hop from %s, %s", name, xyz(probe),
                found == null ? "the probe had no heading" : found.detail()));
    }

    private static boolean weldFollower(ServerSubLevel bodySub, RailCarriage rail, String name, Vec3 probe, Vec3 sweep,
            Vec3 up) {
        ServerLevel level = bodySub.getLevel();
        SableRailHop.Result target = rail.railAheadTarget(level, bodySub, probe, sweep, up, true);
        if (target == null) {
            return false;
        }
        // A found target can still fail to weld, which also counts as no weld.
        if (!rail.weldAheadTo(target)) {
            return false;
        }
        return true;
    }

    /** Whether an ended rail has track of its own graph ahead of it. */
    static boolean ownGraphRailAhead(SableTrain.Car car, ServerSubLevel sub, SableTrain train) {
        ServerLevel level = sub.getLevel();
        if (car.bogeys().isEmpty()) {
            Vector3d c = car.carriage().center();
            return c != null && SableRailHop.ownGraphTrackAhead(level, car.carriage().graph(),
                    car.carriage().activeSub(), new Vec3(c.x, c.y, c.z), outwardOf(car.carriage(), sub, car, train));
        }
        for (SableTrain.Bogey b : car.bogeys()) {
            // Only on-track bogeys that reached the end are probed, and the first hit answers.
            if (!train.isBogeyOffTrack(b.localPos()) && b.rail().reachedEnd()) {
                Vec3 probe = wheelProbe(sub, b);
                Vec3 outward = outwardOf(b.rail(), sub, car, train);
                if (SableRailHop.ownGraphTrackAhead(level, b.rail().graph(), b.rail().activeSub(), probe, outward)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The bogey's world position dropped along the body up to rail height:
     * the measured drop to its leading rail point when plausible, else 1.5.
     */
    static Vec3 wheelProbe(ServerSubLevel sub, SableTrain.Bogey bogey) {
        Vec3 block = bogeyWorldPos(sub, bogey);
        Vec3 rail = bogey.rail().leadingRailPos();
        // The default drop is 1.5. A measured drop is used only when it lies in (0, 3]. For
        // example, a block y of 65.5 over a rail y of 64.6 gives a drop of 0.9.
        double drop = 1.5;
        if (rail != null) {
            double measured = block.y - rail.y;
            if (measured > 0.0 && measured <= 3.0) {
                drop = measured;
            }
        }
        // The drop follows the body up, not world Y, so a tilted body probes along its own up.
        return block.subtract(SableTrainDriver.bodyUpWorld(sub).scale(drop));
    }

    /** The world position of the bogey's block centre. */
    static Vec3 bogeyWorldPos(ServerSubLevel sub, SableTrain.Bogey bogey) {
        BlockPos w = sub.getPlot().getCenterBlock().offset(bogey.localPos());
        // The block centre is built in plot space and then carried into the world by the logical
        // pose.
        Vector3d local = new Vector3d(w.getX() + 0.5, w.getY() + 0.5, w.getZ() + 0.5);
        Vector3d world = sub.logicalPose().transformPosition(local, new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * The body facing as a mutable JOML vector, for callers working in JOML.
     */
    static Vector3d bodyForwardWorld(ServerSubLevel sub, SableTrain.Car car) {
        Vec3 f = SableTrainSpawner.currentFacing(sub, car);
        return new Vector3d(f.x, f.y, f.z);
    }

    /** The active sub level of the front chain bogey, or of the span carriage without bogeys. */
    public static ServerSubLevel leadingActiveSub(SableTrain.Car car) {
        List<SableTrain.Bogey> bogeys = car.chain();
        if (!bogeys.isEmpty()) {
            // The last chain bogey is the front one.
            return bogeys.get(bogeys.size() - 1).rail().activeSub();
        }
        return car.carriage().activeSub();
    }

    /** The bogey's unit rail forward, or null when it has none. */
    public static Vector3d railTangentOf(SableTrain.Bogey bogey) {
        Vec3 f = bogey.rail().forward();
        Vector3d t = new Vector3d(f.x, f.y, f.z);
        // Forwards shorter than about 3.2e-5 count as none. Others come back at unit length.
        return t.lengthSquared() < 1e-09 ? null : t.normalize();
    }

    private TrainRailAdvance() {}
}
