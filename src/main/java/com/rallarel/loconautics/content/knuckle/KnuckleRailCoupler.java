package com.rallarel.loconautics.content.knuckle;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.impact.TrainImpacts;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.sable.SubLevelOverlap;
import com.rallarel.loconautics.content.buffer.BufferContactManager;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.rail.RailFrame;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Each physics solve builds rail-constrained bodies and adds bar links for couplers and contact
 * links for overlapping cars. It relaxes them in sweeps, then applies one impulse per body along
 * its rail tangent.
 */
public final class KnuckleRailCoupler {

    private KnuckleRailCoupler() {}

    /**
     * @param subA sub-level carrying link end A
     * @param hingeA that end's hinge in {@code subA}'s local frame
     * @param subB sub-level carrying link end B
     * @param hingeB that end's hinge in {@code subB}'s local frame
     * @param length rest separation between the hinges, in blocks
     */
    public record Pair(UUID subA, Vector3dc hingeA, UUID subB, Vector3dc hingeB, double length, long tick) {}

    /**
     * Measured in game ticks against Pair.tick.
     */
    private static final long STALE_TICKS = 6L;
    private static final long TRACE_TICKS = 20L;
    private static final double WAKE_ERROR = 0.002;
    private static final double WAKE_SPEED = 0.01;
    private static final double CONTACT_SLOP = 0.02;

    private static final double MAX_SEPARATE_SPEED = 1.0;
    private static final double SEPARATE_PER_DEPTH = 3.0;
    // Extra separation rate allowed on top of the last measured one.
    private static final double KICK_MARGIN = 0.25;
    private static final double DEEP_OVERLAP = 0.50;
    /** Per-car cap on the correction per second for a deep contact. */
    private static final double DEEP_ACCEL = 400.0;
    /** Per-car cap on the correction per second for a shallow contact. */
    private static final double CONTACT_ACCEL = 100.0;
    /** Alignment of the hit axis with both tangents below which the centre line is tried instead. */
    private static final double CONTACT_AXIS_MIN = 0.5;
    /**
     * The block test ignores corrections below BLOCK_TEST_DV. It blocks when under BLOCK_FRACTION
     * of a correction shows up, and the block lasts BLOCK_STEPS solves.
     */
    private static final double BLOCK_TEST_DV = 0.05;
    private static final double BLOCK_FRACTION = 0.4;
    private static final long BLOCK_STEPS = 12L;
    private static final double PROBE_MIN_DS = 0.01;

    /**
     * Per-body working state for one solve step. {@code invM} is zero while the body is
     * held or blocked, which makes every impulse exchange at that end of a link one-sided.
     */
    private static final class Body {
        private final UUID id;
        private final ServerSubLevel sub;
        private final RigidBodyHandle handle;
        private final double mass;
        private final RailFrame frame;
        private final boolean held;
        private final String heldWhy;
        private final double invM;
        /** Inverse mass ignoring the blocked window; used by contact links. */
        private final double freeInvM;
        /** Accumulated velocity change along the rail tangent in this solve. */
        private double ds;
        private boolean deep;
        private boolean contact;
        private double closing;
        private double reach;
        private Body(UUID id, ServerSubLevel sub, RigidBodyHandle handle, double mass, RailFrame frame, boolean held, String heldWhy, double invM) {
            this.id = id;
            this.sub = sub;
            this.handle = handle;
            this.mass = mass;
            this.frame = frame;
            this.held = held;
            this.heldWhy = heldWhy;
            this.invM = invM;
            // freeInvM is zero only for a held body; blocking does not affect it.
            this.freeInvM = held ? 0.0 : 1.0 / mass;
        }
        /** Rail speed plus the correction accumulated in this pass. */
        private double speed() { return frame.speed() + ds; }
    }

    /**
     * One-dimensional constraint between two bodies along their rails: a knuckle bar when
     * {@code owner} is set, a one-sided contact otherwise. {@link #rate()} is the rate of
     * change of the measured gap, {@code error} the gap past {@code length}.
     */
    private static final class Link {
        private final KnuckleBlockEntity owner;
        private final Body a;
        private final Body b;
        private final double coefA;
        private final double coefB;
        private final double railRate;
        private final double target;
        private final double error;
        private final double length;
        /** Effective inverse masses at each end: zero when the end's coefficient is
         *  too small or the body is held. */
        private final double invA;
        private final double invB;
        private final double effective;
        private double lambdaNet;
        private double lambdaTotal;
        private double ceiling = Double.MAX_VALUE;
        private SubLevelContacts.Pair contactKey;
        private Link(KnuckleBlockEntity owner, Body a, Body b, double coefA, double coefB, double railRate, double target, double error, double length) {
            this.owner = owner;
            this.a = a;
            this.b = b;
            this.coefA = coefA;
            this.coefB = coefB;
            this.railRate = railRate;
            this.target = target;
            this.error = error;
            this.length = length;
            // Contact links use freeInvM, so a blocked body can still be pushed out of an overlap.
            // Bar links use invM, which is also zero while the body is blocked. An end whose rail
            // speed changes the gap by less than 0.2 per unit takes no share.
            this.invA = Math.abs(coefA) >= KnuckleTuning.A_MIN ? owner == null ? a.freeInvM : a.invM : 0.0;
            this.invB = Math.abs(coefB) >= KnuckleTuning.A_MIN ? owner == null ? b.freeInvM : b.invM : 0.0;
            this.effective = coefA * coefA * this.invA + coefB * coefB * this.invB;
        }
        private boolean contact() { return owner == null; }
        private double rate() { return railRate + coefA * a.speed() + coefB * b.speed(); }
    }

    /** Per coupler: owner -> the pair it couples. */
    private static final Map<KnuckleBlockEntity, Pair> PAIRS = new ConcurrentHashMap<>();
    /** Last tick each coupler's bar was traced. */
    private static final Map<KnuckleBlockEntity, Long> TRACED = new ConcurrentHashMap<>();

    /** Last pass's correction per body, handed out once by {@link #allowance(UUID)}. */
    private static final Map<UUID, Double> LAST_DS = new ConcurrentHashMap<>();

    /** Set once the one-shot velocity probe has been logged. */
    private static boolean probed;

    /** Game tick the ORDER cache was built for. */
    private static long orderTick = -1L;

    /** Solve counter, used for the blocked window. */
    private static long step;

    /** Last tick each owner was traced by traceHingePair. */
    private static final Map<KnuckleBlockEntity, Long> PAIR_TRACED = new HashMap<>();

    public static void traceHingePair(KnuckleBlockEntity owner, ServerSubLevel subA, Vector3dc hingeA,
                                ServerSubLevel subB, Vector3dc hingeB, boolean bar) {
        long tick = subA.getLevel().getGameTime();
        // This logs at most once every 20 ticks per owner. The default of -20 lets the first call
        // log even at tick 0.
        if (tick - PAIR_TRACED.getOrDefault(owner, -TRACE_TICKS) < TRACE_TICKS) return;
        PAIR_TRACED.put(owner, tick);

        Vector3d wa = subA.logicalPose().transformPosition(new Vector3d(hingeA));
        Vector3d wb = subB.logicalPose().transformPosition(new Vector3d(hingeB));
        RailFrame fa = RailFrame.of(subA, SableTrainRegistry.bySubLevel(subA.getUniqueId()));
        // This uses the same sign test as barLink: a negative value means the hinges have crossed.
        double along = wb.sub(wa, new Vector3d()).dot(wa.sub(fa.anchor(), new Vector3d()));

        LoconauticsConstants.LOGGER.info(
                "[iss308] pair {} {} branch={} gap={} crossed={} A[{}] B[{}]",
                LogFormat.shortId(subA.getUniqueId()), LogFormat.shortId(subB.getUniqueId()),
                bar ? "bar" : "joint", KnuckleTuning.fmt(wa.distance(wb)),
                along < 0.0, trainState(subA), trainState(subB));
    }

    private static String trainState(ServerSubLevel sub) {
        SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
        if (train == null) return "no train";
        return "mode=" + RailFrame.modeOf(train)
                + " derailed=" + train.isDerailed()
                + " physics=" + train.isPhysics()
                + " offTrack=" + train.hasOffTrackBogey()
                + " locked=" + ExternalForceDerail.staffLocked(sub)
                + " holds=" + ExternalForceDerail.staffHolds(sub)
                + " blocked=" + (BLOCKED_UNTIL.getOrDefault(sub.getUniqueId(), 0L) > step);
    }

    public static void put(KnuckleBlockEntity owner, Pair pair) {
        PAIRS.put(owner, pair);
    }

    /** Records an external velocity change on a linked body, so the blocked test does
     *  not count it as the solver's own. */
    public static void noteExternal(UUID body, double ds) {
        // Notes for bodies outside the last solve are dropped.
        if (LINKED.contains(body)) EXTERNAL_DS.merge(body, ds, Double::sum);
    }

    public static void remove(KnuckleBlockEntity owner) {
        PAIRS.remove(owner);
        TRACED.remove(owner);
    }

    /** Release every link touching a sub-level and forget its per-body state. */
    public static void releaseAllFor(UUID body) {
        SEPARATION.keySet().removeIf(key -> key.first().equals(body) || key.second().equals(body));
        PAIRS.values().removeIf(pair -> pair.subA().equals(body) || pair.subB().equals(body));
        // Trace timestamps for pairs removed above are dropped as well.
        TRACED.keySet().retainAll(PAIRS.keySet());
        LAST_DS.remove(body);
        APPLIED_DS.remove(body);
        SPEED_BEFORE.remove(body);
        BLOCKED_UNTIL.remove(body);
        ORDER.remove(body);
        EXTERNAL_DS.remove(body);
        LINKED.remove(body);
        HELD_WHY.remove(body);
    }

    /** Drops all state. */
    public static void clear() {
        PAIRS.clear();
        TRACED.clear();
        LAST_DS.clear();
        APPLIED_DS.clear();
        SPEED_BEFORE.clear();
        BLOCKED_UNTIL.clear();
        ORDER.clear();
        EXTERNAL_DS.clear();
        SEPARATION.clear();
        LINKED.clear();
        HELD_WHY.clear();
    }

    /** True when this sub's train runs in rigid mode. */
    public static boolean glued(ServerSubLevel sub) {
        return RailFrame.modeOf(SableTrainRegistry.bySubLevel(sub.getUniqueId())) == RailFrame.Mode.RIGID;
    }

    /** True when this sub's train runs in any rail mode other than OTHER. */
    public static boolean rigid(ServerSubLevel sub) {
        return RailFrame.modeOf(SableTrainRegistry.bySubLevel(sub.getUniqueId())) != RailFrame.Mode.OTHER;
    }

    /** The body's last correction, divided by 20, and forget it. */
    public static double allowance(UUID body) {
        Double ds = LAST_DS.remove(body);
        // For example, a last correction of -0.6 gives 0.03. Because the value is removed, a
        // second call before the next pass returns 0.
        return ds == null ? 0.0 : Math.abs(ds) / 20.0;
    }

    /** Correction applied to each body in the last pass. */
    private static final Map<UUID, Double> APPLIED_DS = new ConcurrentHashMap<>();

    /** Rail speed of each body when that correction was applied. */
    private static final Map<UUID, Double> SPEED_BEFORE = new ConcurrentHashMap<>();

    /** Step until which a body counts as blocked and takes no correction. */
    private static final Map<UUID, Long> BLOCKED_UNTIL = new ConcurrentHashMap<>();

    /** Position of each body along its consist, cached per game tick. */
    private static final Map<UUID, Integer> ORDER = new ConcurrentHashMap<>();

    /** External velocity changes noted since the last solve. */
    private static final Map<UUID, Double> EXTERNAL_DS = new ConcurrentHashMap<>();
    /** Per touching pair, last separation rate, used for the contact ceiling. */
    private static final Map<SubLevelContacts.Pair, Double> SEPARATION = new ConcurrentHashMap<>();

    /** Bodies that took part in the last solve. */
    private static final Set<UUID> LINKED = ConcurrentHashMap.newKeySet();
    /** Last traced hold reason per body. */
    private static final Map<UUID, String> HELD_WHY = new ConcurrentHashMap<>();

    public static void solve(SubLevelPhysicsSystem system, double dt) {
        if (dt <= 0.0) return;
        ServerLevel level = system.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        PhysicsPipeline pipeline = system.getPipeline();
        long now = level.getGameTime();
        // step counts solves, so the blocked window counts solves rather than game ticks.
        step += 1;

        Map<UUID, Body> bodies = new HashMap<>();
        List<Link> links = new ArrayList<>();
        for (Map.Entry<KnuckleBlockEntity, Pair> entry : PAIRS.entrySet()) {
            Pair pair = entry.getValue();
            Body a = bodyOf(container, bodies, pair.subA());
            Body b = bodyOf(container, bodies, pair.subB());
            // Skip the pair while either end cannot take part.
            if (a == null || b == null) continue;
            // A pair whose tick is more than 6 game ticks old is dropped. The check runs only once
            // both ends resolve.
            if (now - pair.tick() > STALE_TICKS) {
                PAIRS.remove(entry.getKey());
                continue;
            }
            Link link = barLink(entry.getKey(), pair, a, b, dt);
            if (link != null) links.add(link);
        }
        sortAlongConsist(level, now, links);
        addContacts(level, container, bodies, links, dt);
        // Forget the state of bodies that left the solve.
        APPLIED_DS.keySet().retainAll(bodies.keySet());
        SPEED_BEFORE.keySet().retainAll(bodies.keySet());
        EXTERNAL_DS.keySet().retainAll(bodies.keySet());
        // LINKED is replaced by this solve's bodies, so noteExternal only records changes for
        // them.
        LINKED.retainAll(bodies.keySet());
        LINKED.addAll(bodies.keySet());
        // The per-body maps are pruned before this return, so they shrink even when nothing is
        // linked.
        if (links.isEmpty()) return;

        // Alternating forward and reverse sweeps, several times over, so a correction
        // travels the whole chain of couplers.
        for (int sweep = 0; sweep < KnuckleTuning.SWEEPS; sweep++) {
            for (int i = 0; i < links.size(); i++) relax(links.get(i));
            for (int i = links.size() - 1; i >= 0; i--) relax(links.get(i));
        }

        // Wake bodies whose link is still off its target or moving.
        for (Link link : links) {
            if (Math.abs(link.error) > WAKE_ERROR || Math.abs(link.rate()) > WAKE_SPEED) {
                pipeline.wakeUp(link.a.sub);
                pipeline.wakeUp(link.b.sub);
            }
            if (!link.contact()) {
                reportBar(link, now);
                continue;
            }
            // Remember the separation rate for the next tick's ceiling.
            if (link.contactKey != null) SEPARATION.put(link.contactKey, Math.max(0.0, link.rate()));
        }
        // Impulses are applied only after all sweeps, so the cap limits the total correction for
        // the body.
        for (Body body : bodies.values()) apply(body, dt);
    }

    /** One projected Gauss-Seidel update of a link. Contacts keep their accumulated
     *  impulse from going below zero unless separating faster than the ceiling. */
    private static void relax(Link link) {
        // Zero when both ends are held, blocked or barely coupled to the gap; such a link is
        // skipped.
        if (link.effective <= 0.0) return;
        double rate = link.rate();
        double dLambda;
        if (link.contact()) {
            // A contact separating faster than its ceiling is pulled back to the ceiling, and its
            // floor is lifted so the impulse may go negative. Otherwise the accumulated impulse
            // may not fall below zero, or below its current value once an earlier update has made
            // it negative.
            boolean escape = rate > link.ceiling;
            double target = escape ? link.ceiling : link.target;
            dLambda = (target - rate) / link.effective;
            double floor = escape ? -Double.MAX_VALUE : Math.min(0.0, link.lambdaTotal);
            double before = link.lambdaTotal;
            link.lambdaTotal = Math.max(floor, link.lambdaTotal + dLambda);
            // dLambda is recomputed from the clamped total, so only the impulse actually kept
            // reaches the bodies.
            dLambda = link.lambdaTotal - before;
        } else {
            dLambda = (link.target - rate) / link.effective;
        }
        link.lambdaNet += dLambda;
        // A change of dLambda moves the link's rate by dLambda times effective, because rate
        // weighs each end's speed by its coefficient. So one unclamped update lands exactly on the
        // target.
        link.a.ds += dLambda * link.coefA * link.invA;
        link.b.ds += dLambda * link.coefB * link.invB;
    }

    /** Turn the body's accumulated correction into one linear impulse along its rail
     *  tangent, in the body's local frame, capped harder for bodies in contact. */
    private static void apply(Body body, double dt) {
        // The correction is capped at 40 per pass. A contact body is further capped to the larger
        // of its escape budget and closing plus reach. For example, at dt 0.05 a shallow escape
        // allows 5 and a deep one 20.
        double cap = KnuckleTuning.MAX_DS;
        if (body.contact) {
            double escape = (body.deep ? DEEP_ACCEL : CONTACT_ACCEL) * dt;
            cap = Math.min(cap, Math.max(escape, body.closing + body.reach));
        }
        double ds = Math.max(-cap, Math.min(cap, body.ds));
        // With no correction applied, the body is dropped from the block test on the next solve.
        if (Math.abs(ds) < 1e-9) {
            APPLIED_DS.remove(body.id);
            SPEED_BEFORE.remove(body.id);
            return;
        }
        // An impulse of mass times ds along the tangent changes the rail speed by ds.
        Vector3d linear = new Vector3d(body.frame.tangent()).mul(body.mass * ds);
        // The conjugate orientation rotates the world-space impulse into the body's local frame.
        Vector3d impulse = new Quaterniond(body.sub.logicalPose().orientation()).conjugate().transform(linear, new Vector3d());
        ForceTotal total = new ForceTotal();
        total.applyLinearImpulse(impulse);
        // One-shot probe: read the velocity straight after the impulse, in the same substep.
        boolean measure = KnuckleTuning.trace && !probed && Math.abs(ds) > PROBE_MIN_DS;
        // The velocity must be read before applyForcesAndReset to give the before value.
        double before = measure ? alongRail(body) : 0.0;
        body.handle.applyForcesAndReset(total);
        if (measure) {
            probed = true;
            LoconauticsConstants.LOGGER.info("[knuckle] velocity before=" + KnuckleTuning.fmt(before) + " after=" + KnuckleTuning.fmt(alongRail(body)) + " expected change=" + KnuckleTuning.fmt(ds) + " read straight after the impulse in the same substep");
        }

        // LAST_DS is handed out once by allowance. APPLIED_DS and SPEED_BEFORE feed the next
        // solve's block test, and SPEED_BEFORE holds the rail speed before this correction.
        LAST_DS.put(body.id, ds);
        APPLIED_DS.put(body.id, ds);
        SPEED_BEFORE.put(body.id, body.frame.speed());
        if (ForceTrace.enabled()) ForceTrace.impulse(body.sub, ForceSource.KNUCKLE, linear, body.frame.anchor(), "knuckle ds=" + KnuckleTuning.fmt(ds) + " b/s held=" + body.held);
    }

    /** Velocity along the rail, relative to the rail's own motion. */
    private static double alongRail(Body body) {
        return body.handle.getLinearVelocity(new Vector3d()).sub(body.frame.railVelocity()).dot(body.frame.tangent());
    }

    /** The bar: error is the hinge separation minus the rest length, and the target is a
     *  Baumgarte rate, zero inside the wake tolerance and capped by {@link #biasLimit}. */
    private static Link barLink(KnuckleBlockEntity owner, Pair pair, Body a, Body b, double dt) {
        Vector3d wa = a.sub.logicalPose().transformPosition(new Vector3d(pair.hingeA()));
        Vector3d wb = b.sub.logicalPose().transformPosition(new Vector3d(pair.hingeB()));
        Vector3d direction = wb.sub(wa, new Vector3d());
        double sep = direction.length();
        // Coincident hinges give no direction, so the anchor-to-anchor line is used with a zero
        // gap. If the anchors coincide as well, no link is made.
        if (sep < 1.0E-6) {
            direction.set(b.frame.anchor()).sub(a.frame.anchor());
            if (direction.length() < 1.0E-6) return null;
            sep = 0.0;
            direction.normalize();
        } else {
            direction.div(sep);
        }
        // Hinges crossed to the wrong side count as a negative gap.
        if (wa.sub(a.frame.anchor(), new Vector3d()).dot(direction) < 0.0) {
            sep = -sep;
            direction.negate();
        }
        double error = sep - pair.length();
        double bound = biasLimit(Math.abs(error));
        // Baumgarte rate of 0.2 of the error per step. For example, error 0.1 at dt 0.05 gives
        // -0.4, which is then clamped to the bias limit. A stretched bar (positive error) gets a
        // negative target, which closes the gap.
        double target = Math.abs(error) < WAKE_ERROR ? 0.0 : Math.max(-bound, Math.min(bound, -error * KnuckleTuning.BAUMGARTE / dt));
        // coefA is negated because moving hinge A along the direction shortens the gap, while
        // moving B lengthens it.
        return new Link(owner, a, b, -direction.dot(hingeSpeed(a.frame, wa)), direction.dot(hingeSpeed(b.frame, wb)), railRate(a, b, direction), target, error, pair.length());
    }

    /** Bias cap, ramping from maxBiasSpeed up to 6 as the error grows past 0.3. */
    private static double biasLimit(double error) {
        double rampBegin = KnuckleTuning.DEEP_ERROR_START;
        double rampLength = KnuckleTuning.DEEP_ERROR_SPAN;
        // For example, an error of 0.55 gives (0.55 - 0.3) / 0.5 = 0.5, so the cap sits halfway
        // between maxBiasSpeed and 6. Errors of 0.8 or more get the full 6.
        double deep = Math.max(0.0, Math.min(1.0, (error - rampBegin) / rampLength));
        return KnuckleTuning.maxBiasSpeed + (KnuckleTuning.DEEP_BIAS_SPEED - KnuckleTuning.maxBiasSpeed) * deep;
    }


    private static Vector3d hingeSpeed(RailFrame frame, Vector3d hinge) {
        Vector3d lever = hinge.sub(frame.anchor(), new Vector3d());
        // Hinge velocity per unit of rail speed: the tangent plus the yaw turned per block acting
        // on the lever from the anchor.
        return frame.yawPerBlock().cross(lever, new Vector3d()).add(frame.tangent());
    }

    private static double railRate(Body a, Body b, Vector3d direction) {
        // The part of the gap rate that comes from the rails' own motion, independent of the
        // solved speeds.
        return new Vector3d(b.frame.railVelocity()).sub(a.frame.railVelocity()).dot(direction);
    }

    // Order links by their position along the consist.
    private static void sortAlongConsist(ServerLevel level, long now, List<Link> links) {
        // ORDER is rebuilt at most once per game tick, even when several solves run in the same
        // tick.
        if (orderTick != now) {
            ORDER.clear();
            orderTick = now;
        }
        // Each link is keyed by the front-most of its two ends, so the forward sweep runs front to
        // back along a chain.
        links.sort(Comparator.comparingInt(link -> Math.min(indexOf(level, link.a.id), indexOf(level, link.b.id))));
    }

    private static int indexOf(ServerLevel level, UUID body) {
        Integer known = ORDER.get(body);
        if (known != null) return known;
        List<UUID> chain = TrainConsist.orderedChain(level, body);
        // One chain lookup indexes every member of that chain, so later bodies in it need no
        // lookup.
        for (int i = 0; i < chain.size(); i++) ORDER.put(chain.get(i), i);
        // A body missing from its returned chain sorts as position 0.
        return ORDER.computeIfAbsent(body, uuid -> 0);
    }

    /** Trace a bar link's state, rate-limited per coupler. */
    private static void reportBar(Link link, long now) {
        if (ForceTrace.enabled()) ForceTrace.note(link.a.sub, ForceSource.KNUCKLE, link.a.frame.anchor(), "bar lambda=" + KnuckleTuning.fmt(link.lambdaNet) + " err=" + KnuckleTuning.fmt(link.error));
        if (!KnuckleTuning.trace || now - TRACED.getOrDefault(link.owner, -TRACE_TICKS) < TRACE_TICKS) return;
        TRACED.put(link.owner, now);
        String ends = " a=" + LogFormat.shortId(link.a.id) + " b=" + LogFormat.shortId(link.b.id);
        String coefs = " aA=" + KnuckleTuning.fmt(link.coefA) + " aB=" + KnuckleTuning.fmt(link.coefB);
        if (link.effective <= 0.0) {
            boolean heldA = link.a.invM <= 0.0;
            boolean heldB = link.b.invM <= 0.0;
            LoconauticsConstants.LOGGER.info("[knuckle] " + (heldA && heldB ? "both held" : "bar weak") + ends + coefs);
            return;
        }
        LoconauticsConstants.LOGGER.info("[knuckle] bar" + ends + " gap=" + KnuckleTuning.fmt(link.length + link.error) + " L=" + KnuckleTuning.fmt(link.length) + " err=" + KnuckleTuning.fmt(link.error) + " gdot=" + KnuckleTuning.fmt(link.rate()) + " bias=" + KnuckleTuning.fmt(link.target) + " lambda=" + KnuckleTuning.fmt(link.lambdaNet) + coefs + " heldA=" + link.a.held + " heldB=" + link.b.held + " holdA=" + link.a.heldWhy + " holdB=" + link.b.heldWhy);
    }

    /** Contact links between overlapping railed sub-levels that are neither held by
     *  engaged buffers nor neighbours in a consist. */
    private static void addContacts(ServerLevel level, ServerSubLevelContainer container, Map<UUID, Body> bodies, List<Link> links, double dt) {
        List<ServerSubLevel> railed = new ArrayList<>();
        for (SableTrain train : SableTrainRegistry.all()) {
            if (train.level() != level || train.isGhost() || RailFrame.modeOf(train) == RailFrame.Mode.OTHER) continue;
            ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
            if (sub == null || sub.isRemoved()) continue;
            railed.add(sub);
        }
        Set<SubLevelContacts.Pair> touching = new HashSet<>();
        // Every pair of railed cars is tested once, with i before j.
        for (int i = 0; i < railed.size(); i++) for (int j = i + 1; j < railed.size(); j++) {
            ServerSubLevel subA = railed.get(i);
            ServerSubLevel subB = railed.get(j);
            SubLevelOverlap.Hit hit = SubLevelOverlap.test(subA, subB);
            if (hit == null) continue;
            // Engaged buffers and consist neighbours are handled elsewhere.
            if (BufferContactManager.engaged(subA.getUniqueId(), subB.getUniqueId())
                    || TrainConsist.neighbours(level, subA.getUniqueId()).contains(subB.getUniqueId())) continue;
            Body a = bodyOf(container, bodies, subA.getUniqueId());
            Body b = bodyOf(container, bodies, subB.getUniqueId());
            if (a == null || b == null) continue;
            Vector3d axis = contactAxis(hit.axis(), a, b);
            // The first 0.02 of depth is left alone. For example, depth 0.12 at dt 0.05 gives
            // overlap 0.1 and target min(1.0, 0.3, 0.4) = 0.3.
            double overlap = Math.max(0.0, hit.depth() - CONTACT_SLOP);
            double target = Math.min(Math.min(MAX_SEPARATE_SPEED, overlap * SEPARATE_PER_DEPTH), overlap * KnuckleTuning.BAUMGARTE / dt);
            // The error is the negative depth with zero rest length. The coefficients use the bare
            // tangents, not hinge speeds.
            Link link = new Link(null, a, b, -axis.dot(a.frame.tangent()), axis.dot(b.frame.tangent()), railRate(a, b, axis), target, -hit.depth(), 0.0);
            // A hit fast enough to derail is the collision's: its closing speed is left for it.
            if (TrainImpacts.derailingHit(-link.rate(), SableTrainRegistry.bySubLevel(subA.getUniqueId()), subA,
                    SableTrainRegistry.bySubLevel(subB.getUniqueId()), subB)) continue;
            a.contact = true;
            b.contact = true;
            if (hit.depth() > DEEP_OVERLAP) {
                a.deep = true;
                b.deep = true;
            }
            SubLevelContacts.Pair key = SubLevelContacts.Pair.of(subA.getUniqueId(), subB.getUniqueId());
            touching.add(key);
            link.contactKey = key;
            // Allow separating up to the last measured rate plus a margin.
            link.ceiling = Math.max(SEPARATION.getOrDefault(key, 0.0), target) + KICK_MARGIN;
            a.reach = Math.max(a.reach, target + KICK_MARGIN);
            b.reach = Math.max(b.reach, target + KICK_MARGIN);
            double rate = link.rate();
            // How far the pair is off the allowed band: either the closing speed or the separation
            // beyond the ceiling. It widens the cap in apply.
            double overspeed = Math.max(Math.max(0.0, -rate), rate - link.ceiling);
            a.closing = Math.max(a.closing, overspeed);
            b.closing = Math.max(b.closing, overspeed);
            links.add(link);
        }
        // Pairs not touching this solve lose their record, so a pair that parts and touches again
        // starts from a zero separation rate.
        SEPARATION.keySet().retainAll(touching);
    }

    private static Vector3d contactAxis(Vector3dc hitAxis, Body a, Body b) {
        Vector3d axis = new Vector3d(hitAxis);
        // Grip is the weaker of the axis's alignments with the two tangents. The hit axis is kept
        // when both rails can act along it.
        if (axisGrip(axis, a, b) >= CONTACT_AXIS_MIN) return axis;
        Vector3d centre = b.frame.anchor().sub(a.frame.anchor(), new Vector3d());
        // Coincident anchors give no centre line, so the hit axis stays.
        if (centre.lengthSquared() < 1.0E-6) return axis;
        centre.normalize();
        return axisGrip(centre, a, b) > axisGrip(axis, a, b) ? centre : axis;
    }

    private static double axisGrip(Vector3d axis, Body a, Body b) {
        return Math.min(Math.abs(axis.dot(a.frame.tangent())), Math.abs(axis.dot(b.frame.tangent())));
    }

    /** Block the body for a few steps when its last correction barely showed up in its
     *  speed. */
    private static void markBlocked(UUID body, double restSpeed, double external) {
        Double applied = APPLIED_DS.get(body);
        Double before = SPEED_BEFORE.get(body);
        // Corrections below 0.05 are never tested, and neither are bodies whose last pass applied
        // nothing.
        if (applied == null || before == null || Math.abs(applied) < BLOCK_TEST_DV) return;
        // Discount velocity changes from external sources.
        double absorbed = (restSpeed - before - external) * Math.signum(applied);
        if (absorbed < Math.abs(applied) * BLOCK_FRACTION) {
            BLOCKED_UNTIL.put(body, step + BLOCK_STEPS);
        }
    }

    /** Why the knuckle holds a sub this tick; null when it is free. */
    private static String holdReason(RailFrame frame, SableTrain train, ServerSubLevel sub) {
        if (frame.mode() == RailFrame.Mode.PINNED) {
            return "pinned settle=" + train.isPoseSettling() + " lead=" + (train.car().localLead() != null) + " trail=" + (train.car().localTrail() != null);
        }
        return ExternalForceDerail.staffLocked(sub) ? "staff" : null;
    }

    private static void traceHold(UUID body, String why) {
        // Both put and remove return the previous reason, so a log line is written only when the
        // reason changes.
        String previous = why == null ? HELD_WHY.remove(body) : HELD_WHY.put(body, why);
        if (KnuckleTuning.trace && !Objects.equals(previous, why)) LoconauticsConstants.LOGGER.info("[knuckle] hold " + LogFormat.shortId(body) + " " + previous + " to " + why);
    }

    /** Build the body's state once per solve, or null when the sub cannot take part:
     *  no train, removed, no handle, no valid mass, or not on a rail. */
    private static Body bodyOf(ServerSubLevelContainer container, Map<UUID, Body> bodies, UUID id) {
        // A body is built once per solve and shared by its bar and contact links, so markBlocked
        // and the EXTERNAL_DS drain run at most once per body per solve.
        Body known = bodies.get(id);
        if (known != null) return known;
        SableTrain train = SableTrainRegistry.bySubLevel(id);
        if (train == null || !(container.getSubLevel(id) instanceof ServerSubLevel sub) || sub.isRemoved()) return null;
        MassData massData = sub.getMassTracker();
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null || massData == null || massData.isInvalid() || massData.getMass() <= 0.0) return null;
        RailFrame frame = RailFrame.of(sub, train);
        if (frame.mode() == RailFrame.Mode.OTHER) return null;
        String heldWhy = holdReason(frame, train, sub);
        boolean held = heldWhy != null;
        traceHold(id, heldWhy);
        // Drained even for held bodies.
        Double external = EXTERNAL_DS.remove(id);
        // A staff hold clears any block at once and skips the test for this solve.
        if (!held && ExternalForceDerail.staffHolds(sub)) {
            BLOCKED_UNTIL.remove(id);
        } else if (!held) {
            markBlocked(id, frame.speed(), external == null ? 0.0 : external);
        }
        // A blocked body takes no correction, like a held one.
        double invM = held || BLOCKED_UNTIL.getOrDefault(id, 0L) > step ? 0.0 : 1.0 / massData.getMass();
        Body body = new Body(id, sub, handle, massData.getMass(), frame, held, heldWhy, invM);
        bodies.put(id, body);
        return body;
    }
}
