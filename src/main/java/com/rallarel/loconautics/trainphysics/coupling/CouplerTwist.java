package com.rallarel.loconautics.trainphysics.coupling;

import com.rallarel.loconautics.common.sable.BodyRef;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.DebugLines;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.drive.SeatBlend;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Twist coupling between train cars, built from the {@link TwistLink}s the coupling providers report:
 * <ul>
 *   <li><b>KNUCKLE / SPRING</b> — a bounded twist spring about the line between the two anchors: the cars may twist
 *       freely within a slack, beyond it a torque pulls them back towards their rest relative orientation.</li>
 *   <li><b>SWIVEL</b> — not solved as a spring. A swivel whose axis is far from the cars' roll axes (or whose roll is
 *       not yet known) counts as rigid: its pair joins an articulated group and gets no twist spring.</li>
 * </ul>
 */
public final class CouplerTwist {

    /** Angular spring stiffness scale, multiplied by the link strength and the weaker hinge's stiffness. */
    static final double TWIST_STIFFNESS = 2.0;
    /** Twist deadband before the spring engages. */
    static final double TWIST_SLACK_DEGREES = 3.0;

    /** Ticks over which a freshly active spring ramps up to full torque. */
    private static final long RAMP_TICKS = 8L;
    /**
     * Far enough in the past that a pair's first active tick restarts the ramp, since the gap to
     * it exceeds one tick.
     */
    private static final long NEVER = -1000000L;
    /** Below this anchor separation the anchor line is not usable as an axis. */
    private static final double MIN_SPAN = 0.05;
    /** A swivel whose axis has a smaller dot product with the roll axis than this is rigid. */
    private static final double RIGID_AXIS = 0.707;

    private CouplerTwist() {}

    /** Drops the per-pair state and articulation flag of a car when it moves, re-rails, re-seats or is removed. */
    public static final CartStateStore STORE = new CartStateStore() {
        @Override
        public void forget(SableTrain train, UUID subId, CartEvent event) {
            // Any event that `clears` rejects leaves the state alone.
            if (!clears(event)) return;
            ARTICULATED.remove(subId);
            // Drops every pair holding the sub, whichever side it sits on.
            STATES.keySet().removeIf(p -> p.lo().equals(subId) || p.hi().equals(subId));
        }

        @Override
        public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs) {
            CouplerTwist.retain(liveSubs);
        }

        @Override
        public String describe(UUID trainId, UUID subId) {
            long pairs = STATES.keySet().stream()
                    .filter(p -> p.lo().equals(subId) || p.hi().equals(subId)).count();
            boolean articulated = ARTICULATED.contains(subId);
            // An empty string means the sub holds no rest pair and no articulation flag.
            return pairs == 0L && !articulated ? ""
                    : "restPairs=" + pairs + " articulated=" + articulated;
        }

        @Override
        public boolean clears(CartEvent event) {
            return event.moved() || event == CartEvent.REERAILED
                    || event == CartEvent.RESEATED_IN_PLACE
                    || event == CartEvent.REMOVED;
        }
    };

    /** A side's part in a link: ROLLING is driven about its own roll axis, FREE is a derailed or physics car, SKIP takes no part. */
    private enum Role { ROLLING, FREE, SKIP }

    /** A side's role, the skip reason (null otherwise), its sub-level, body handle, mass data and — if any — its roll. */
    private record Side(Role role, String why,
                        ServerSubLevel sub, RigidBodyHandle handle, MassData md, CarriageRoll.Roll roll) {
        static Side skip(String why) {
            return new Side(Role.SKIP, why, null, null, null, null);
        }
        boolean rolling() {
            return role == Role.ROLLING;
        }
    }

    /** Per-pair spring state: the rest relative orientation and the ramp bookkeeping. */
    private static final class State {
        Quaterniond rest;
        boolean frozen;
        long lastActive = NEVER;
        long rampStart;
    }

    /** The angular impulses on one body, accumulated over all its links and applied once per solve. */
    private static final class Load {
        final ServerSubLevel sub;
        final RigidBodyHandle handle;
        final ForceTotal forces = new ForceTotal();

        Load(ServerSubLevel sub, RigidBodyHandle handle) {
            this.sub = sub;
            this.handle = handle;
        }
    }

    private static final Map<ResourceKey<Level>, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    private static final Map<Pair, State> STATES = new ConcurrentHashMap<>();
    /** Subs last reported as locked through their articulated group. */
    private static final Set<UUID> ARTICULATED = ConcurrentHashMap.newKeySet();

    /** A canonical pair (the lower id in {@code lo}) — one spring and one rest pose per pair, however the link orients it. */
    private record Pair(UUID lo, UUID hi) {
        static Pair of(UUID x, UUID y) {
            return x.compareTo(y) <= 0 ? new Pair(x, y) : new Pair(y, x);
        }

        String slot() {
            return "ct_" + LogFormat.shortId(lo) + "_" + LogFormat.shortId(hi);
        }
    }

    private record Entry(Pair pair, TwistLink link) {}

    private record Swivel(Pair pair, TwistLink link, boolean rigid, double axisDot) {}

    private record Snapshot(long tick, List<Entry> links,
                            List<Swivel> swivels,
                            Map<UUID, SableTrain> trains,
                            Map<UUID, List<UUID>> groups,
                            Map<Pair, TwistLink> shown) {}

    /** Rebuilds the level's links, swivels and articulated groups; at most once per game tick. */
    public static void collect(ServerLevel level) {
        long now = level.getGameTime();
        Snapshot prev = SNAPSHOTS.get(level.dimension());
        // At most one rebuild per dimension per game tick; a repeat call in the same tick keeps
        // the existing snapshot.
        if (prev != null && prev.tick() == now) return;

        Map<UUID, SableTrain> trains = new HashMap<>();
        for (SableTrain train : SableTrainRegistry.all()) {
            UUID id = train.car() == null ? null : train.car().subLevelId();
            // Trains are keyed by their car's sub-level id; a train with no car, or in another
            // level, takes no part.
            if (id != null && train.level() == level) trains.put(id, train);
        }

        // Only links between two train cars count.
        Map<Pair, TwistLink> links = new HashMap<>();
        List<Swivel> swivels = new ArrayList<>();
        // A link can be reported from both of its cars; `consider` keeps only the strongest spring
        // link per pair.
        for (UUID id : trains.keySet()) TrainConsist.twistLinks(level, id, l -> consider(level, trains, l, links, swivels));

        // Rigid swivels join their pair into one articulated group.
        Set<Pair> swivelPairs = new HashSet<>();
        Map<UUID, UUID> dsu = new HashMap<>();
        Map<Pair, TwistLink> shown = new HashMap<>();
        for (Swivel s : swivels) {
            // Every swivel is recorded as shown, including non-rigid ones, so its pair's state and
            // debug lines survive until the swivel itself is gone.
            shown.put(s.pair(), s.link());
            if (!s.rigid()) continue;
            swivelPairs.add(s.pair());
            union(dsu, s.pair().lo(), s.pair().hi());
        }
        // Springs only for pairs not already held by a rigid swivel.
        List<Entry> live = new ArrayList<>();
        for (Map.Entry<Pair, TwistLink> e : links.entrySet()) {
            // A spring link on a pair already joined by a rigid swivel is dropped, so that pair
            // gets no twist torque.
            if (swivelPairs.contains(e.getKey())) continue;
            live.add(new Entry(e.getKey(), e.getValue()));
            shown.put(e.getKey(), e.getValue());
        }

        Snapshot next = new Snapshot(now, live, swivels, trains, groupsOf(dsu), shown);
        SNAPSHOTS.put(level.dimension(), next);
        noteLinkChanges(level, prev, next);
    }

    /** Files a link between two distinct train cars: swivels are evaluated, otherwise the strongest link per pair is kept. */
    private static void consider(ServerLevel level, Map<UUID, SableTrain> trains, TwistLink link,
                         Map<Pair, TwistLink> links, List<Swivel> swivels) {
        // Self-links and links to sub-levels that are not train cars in this level are ignored.
        if (link.subA().equals(link.subB())
                || !trains.containsKey(link.subA()) || !trains.containsKey(link.subB())) return;
        Pair p = Pair.of(link.subA(), link.subB());
        if (link.kind() == TwistLink.Kind.SWIVEL) {
            swivels.add(evaluateSwivel(level, p, link));
            return;
        }
        TwistLink best = links.get(p);
        // On equal strength the first reported link is kept.
        if (best == null || link.strength() > best.strength()) links.put(p, link);
    }

    /** A swivel is rigid when no roll of either car is known, or when its world axis is far from both cars' roll axes. */
    private static Swivel evaluateSwivel(ServerLevel level, Pair p, TwistLink link) {
        ServerSubLevel sub = SubLevelData.resolve(level, link.subA());
        double dot = 0;
        boolean measured = false;
        // With sub A unresolved or no swivel axis, nothing is measured and the swivel counts as
        // rigid.
        if (sub != null && link.axisA() != null) {
            Vector3d hull = sub.logicalPose().orientation().transform(new Vector3d(link.axisA()));
            for (UUID id : List.of(link.subA(), link.subB())) {
                CarriageRoll.Roll r = CarriageRoll.rollById(id);
                // A roll never driven has no meaningful axis and is skipped.
                if (r == null || r.lastDriveTick == Long.MIN_VALUE) continue;
                measured = true;
                // The sign is dropped, so a reversed axis counts the same. For example, 60° off
                // the roll axis gives 0.5, below 0.707 (about cos 45°), so the swivel is rigid.
                dot = Math.max(dot, Math.abs(hull.dot(r.axis)));
            }
        }
        return new Swivel(p, link, !measured || dot < RIGID_AXIS, dot);
    }

    private static void union(Map<UUID, UUID> parent, UUID a, UUID b) {
        parent.putIfAbsent(a, a);
        parent.putIfAbsent(b, b);
        // Joins the two roots; `find` walks parent links without shortening them.
        parent.put(find(parent, a), find(parent, b));
    }

    private static UUID find(Map<UUID, UUID> parent, UUID x) {
        UUID r = x;
        while (!parent.get(r).equals(r)) r = parent.get(r);
        return r;
    }

    private static Map<UUID, List<UUID>> groupsOf(Map<UUID, UUID> parent) {
        Map<UUID, List<UUID>> roots = new HashMap<>();
        for (UUID id : parent.keySet()) roots.computeIfAbsent(find(parent, id), r -> new ArrayList<>()).add(id);
        Map<UUID, List<UUID>> out = new HashMap<>();
        // All members of a group map to the same list instance.
        for (List<UUID> g : roots.values()) for (UUID id : g) out.put(id, g);
        return out;
    }

    /** Drops the spring state and debug lines of pairs that were shown last snapshot but are gone now. */
    private static void noteLinkChanges(ServerLevel level, Snapshot prev, Snapshot next) {
        // A level's first snapshot has nothing to compare against.
        if (prev == null) return;
        for (Pair pair : prev.shown().keySet()) {
            if (next.shown().containsKey(pair)) continue;
            STATES.remove(pair);
            DebugLines.clear(level, pair.slot());
        }
    }

    /** Number of spring links the sub takes part in, over all levels. */
    public static int linksOf(UUID id) {
        int count = 0;
        for (Snapshot snapshot : SNAPSHOTS.values()) {
            for (Entry e : snapshot.links()) {
                if (id.equals(e.link().subA()) || id.equals(e.link().subB())) count++;
            }
        }
        return count;
    }

    /** "articulated" if another member of the sub's articulated group holds a primary lock, otherwise null. */
    public static String articulatedLock(UUID id) {
        for (Snapshot snapshot : SNAPSHOTS.values()) {
            List<UUID> group = snapshot.groups().get(id);
            if (group == null) continue;
            for (UUID other : group) {
                // The sub's own primary lock does not count, only another member's.
                String reason = other.equals(id) ? null : CarriageRoll.primaryLockOf(other);
                if (reason != null) {
                    ARTICULATED.add(id);
                    return "articulated";
                }
            }
        }
        // The flag is cleared whenever no other group member holds a lock.
        ARTICULATED.remove(id);
        return null;
    }

    /** Applies the twist springs of the level's current snapshot for one physics step. */
    public static void solve(SubLevelPhysicsSystem system, double dt) {
        ServerLevel level = system.getLevel();
        Snapshot snapshot = SNAPSHOTS.get(level.dimension());
        double kappa = TWIST_STIFFNESS;
        // `!(dt > 0)` also rejects a NaN step.
        if (snapshot == null || !(dt > 0)) return;
        long now = level.getGameTime();
        Map<UUID, Load> loads = new HashMap<>();
        if (kappa > 0) {
            double slack = Math.toRadians(TWIST_SLACK_DEGREES);
            for (Entry entry : snapshot.links()) solveLink(level, snapshot, entry, now, dt, kappa, slack, loads);
        }
        PhysicsPipeline pipeline = system.getPipeline();
        // Each body is woken and receives its summed impulses once, however many links touch it.
        for (Load load : loads.values()) {
            pipeline.wakeUp(load.sub);
            load.handle.applyForcesAndReset(load.forces);
        }
    }

    private static void solveLink(ServerLevel level, Snapshot snapshot, Entry entry, long now, double dt, double kappa,
                                  double slack, Map<UUID, Load> loads) {
        TwistLink link = entry.link();
        // State is created even when the link is then skipped, so the rest pose can persist across
        // skipped ticks.
        State st = STATES.computeIfAbsent(entry.pair(), k -> new State());
        Side a = classify(level, snapshot, link.subA(), now);
        Side b = classify(level, snapshot, link.subB(), now);
        // When both sides are skipped, A's reason is the one kept.
        String why = a.role() == Role.SKIP ? a.why() : b.role() == Role.SKIP ? b.why() : null;
        // At least one side must be rolling for a spring to act.
        if (why == null && a.role() == Role.FREE && b.role() == Role.FREE) why = "free";
        if (why == null && portalBlocked(snapshot, a, b)) why = "portal";
        Vector3d wa = null;
        Vector3d wb = null;
        if (why == null) {
            wa = world(a, link.anchorA());
            wb = world(b, link.anchorB());
            // Anchors more than 8 units apart are treated as unrelated.
            if (wa.distance(wb) > 8.0) why = "far";
        }
        // The rest pose follows the pair while both roll; otherwise it is held.
        if (why == null && a.rolling() && b.rolling()) refreshRest(st, a, b);
        else if (why == null && st.rest == null) why = "no_rest";
        else if (why == null) freezeRest(st);
        // A skipped tick leaves `lastActive` untouched, so the ramp restarts when the link
        // resumes.
        if (why != null) return;

        Vector3d u = lineAxis(a, b, wa, wb);
        Vector3d axisA = a.rolling() ? a.roll().axis : null;
        Vector3d axisB = b.rolling() ? b.roll().axis : null;
        double dotA = axisA == null ? 0 : u.dot(axisA);
        double dotB = axisB == null ? 0 : u.dot(axisB);
        double theta = twistAbout(a, b, st.rest, u);
        double thetaDot = new Vector3d(b.handle().getAngularVelocity(new Vector3d()))
                .sub(a.handle().getAngularVelocity(new Vector3d())).dot(u);
        // Only twist beyond the slack counts. With 3° (about 0.0524 rad), θ = 0.1 gives 0.0476,
        // and θ = -0.03 gives 0.
        double thetaEx = Math.signum(theta) * Math.max(0, Math.abs(theta) - slack);
        double invA = inverseInertia(a, u, dotA);
        double invB = inverseInertia(b, u, dotB);
        // If both sides have zero effective inverse inertia, no torque can act and the link is
        // skipped.
        if (invA < 0 || invB < 0 || invA + invB <= 1e-9) return;

        double inertia = 1 / (invA + invB);
        // At least one side is rolling here, so the hinge and the lever come from a real roll, not
        // from MAX_VALUE.
        double hinge = Math.min(a.rolling() ? a.roll().hingeK : Double.MAX_VALUE,
                b.rolling() ? b.roll().hingeK : Double.MAX_VALUE);
        double lever = Math.min(a.rolling() ? a.roll().half : Double.MAX_VALUE,
                b.rolling() ? b.roll().half : Double.MAX_VALUE);
        double massA = a.md().getMass();
        double massB = b.md().getMass();
        // This is the reduced mass, e.g. masses 10 and 30 give 7.5.
        double effectiveMass = massA * massB / (massA + massB);
        // Stiffness and damping are capped so the explicit step stays stable.
        double kt = Math.min(link.strength() * kappa * hinge, 0.25 * inertia / (dt * dt));
        double ct = Math.min(2 * Math.sqrt(kt * inertia), 0.5 * inertia / dt);
        double tauMax = link.strength() * effectiveMass * 60.0 * lever;
        // A gap of more than one tick restarts the ramp. The ramp is 0 on the first active tick,
        // 3/8 on the fourth, and full from the ninth.
        if (now - st.lastActive > 1L) st.rampStart = now;
        st.lastActive = now;
        double ramp = Math.min(1, (now - st.rampStart) / (double) RAMP_TICKS);
        double sign = Math.signum(thetaEx);
        // Torque is zero inside the slack, so damping alone never acts.
        double tauRaw = thetaEx == 0 ? 0 : kt * thetaEx + ct * thetaDot;
        // Clamping at 0 keeps damping from flipping the torque away from rest. Its magnitude is
        // capped at tauMax.
        double tau = sign * Math.min(tauMax, Math.max(0, sign * tauRaw)) * ramp;
        if (tau != 0) {
            Vector3d couple = new Vector3d(u).mul(tau);
            addCouple(loads, a, couple, dt);
            // Equal and opposite couples act on the two cars. A positive twist of B pushes B back
            // towards rest.
            addCouple(loads, b, couple.negate(new Vector3d()), dt);
        }
        // Twist is recorded even when the torque is zero.
        noteRoll(a, tau * dotA, theta);
        noteRoll(b, tau * dotB, theta);
    }

    /** Decides whether a side is rolling on rails this tick, free (derailed or physics), or out of the link. */
    private static Side classify(ServerLevel level, Snapshot snapshot, UUID id, long now) {
        ServerSubLevel sub = BodyRef.of(level, id).sub();
        SableTrain train = snapshot.trains().get(id);
        // The order of these checks fixes the reported skip reason.
        if (sub == null) return Side.skip("absent");
        if (train == null) return Side.skip("not_train");
        RigidBodyHandle h = RigidBodyHandle.of(sub);
        MassData md = sub.getMassTracker();
        if (h == null || md == null || md.isInvalid()) return Side.skip("absent");
        if (ExternalForceDerail.staffLocked(sub)) return Side.skip("staff");
        CarriageRoll.Roll r = CarriageRoll.rollById(id);
        // A derailed or physics car takes part as FREE even without a roll.
        if (train.isDerailed() || train.isPhysics()) return new Side(Role.FREE, null, sub, h, md, r);
        // Only a roll driven this very tick counts as rolling.
        if (r == null || !r.rolling || r.lastDriveTick != now) return Side.skip("locked(" + (r == null ? "none" : r.lock) + ")");
        if (r.settling(now)) return Side.skip("settling");
        if (SeatBlend.active(id)) return Side.skip("settling");
        return new Side(Role.ROLLING, null, sub, h, md, r);
    }

    /** True if either side is a portal twin or has a portal transition pending on its carriage. */
    private static boolean portalBlocked(Snapshot snapshot, Side a, Side b) {
        for (Side s : List.of(a, b)) {
            // Both sides are non-skipped here, so `sub` is set and the train lookup is non-null.
            UUID id = s.sub().getUniqueId();
            SableTrain t = snapshot.trains().get(id);
            if (PortalTwins.isTwin(id)
                    || t.car().carriage() != null && TrainRailAdvance.anyPendingPortal(t.car()))
                return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════════════════
    //  Geometry and the solve proper.
    // ═══════════════════════════════════════════════════════════════════════════════════

    private static Vector3d world(Side s, Vector3d local) {
        return s.sub().logicalPose().transformPosition(new Vector3d(local), new Vector3d());
    }

    /** The twist axis: anchor to anchor, or — when the anchors nearly meet — a rolling side's roll axis, pointed from A to B. */
    private static Vector3d lineAxis(Side a, Side b, Vector3d wa, Vector3d wb) {
        Vector3d u = new Vector3d(wb).sub(wa);
        double span = u.length();
        // Anchors at least MIN_SPAN apart give a normalised axis.
        if (span >= MIN_SPAN) return u.div(span);
        // The anchors nearly meet here. A's roll axis is used if A is rolling, otherwise B's; B
        // must be rolling, since two free sides were already skipped.
        Vector3d axis = new Vector3d(a.rolling() ? a.roll().axis : b.roll().axis);
        Vector3d ca = a.sub().logicalPose().transformPosition(new Vector3d(a.md().getCenterOfMass()), new Vector3d());
        Vector3d cb = b.sub().logicalPose().transformPosition(new Vector3d(b.md().getCenterOfMass()), new Vector3d());
        // The axis is flipped to point from A's centre of mass towards B's.
        if (cb.sub(ca).dot(axis) < 0) axis.negate();
        return axis;
    }

    /** Signed twist of B relative to A about {@code u}, measured from the rest pose and wrapped into [-π, π]. */
    private static double twistAbout(Side a, Side b, Quaterniond rest, Vector3d u) {
        Quaterniond ra = new Quaterniond(a.sub().logicalPose().orientation()).mul(rest).invert();
        Quaterniond d = new Quaterniond(b.sub().logicalPose().orientation()).mul(ra);
        // This is the twist part of the relative rotation: twice the angle between the projection
        // of the vector part onto u and w.
        double angle = 2 * Math.atan2(d.x * u.x + d.y * u.y + d.z * u.z, d.w);
        // Doubling atan2 can reach ±2π; wrapping makes q and -q give the same twist.
        if (angle > Math.PI) angle -= 2 * Math.PI;
        else if (angle < -Math.PI) angle += 2 * Math.PI;
        return angle;
    }

    /** A side's inverse angular inertia about {@code u}: through its roll hinge when rolling, else from its inertia tensor; -1 if degenerate. */
    private static double inverseInertia(Side s, Vector3d u, double axleDot) {
        if (s.rolling()) {
            double hingeI = s.roll().hingeI;
            // A rolling side turns only about its hinge, so only the axle component counts. For
            // example, dot 0.5 and hingeI 200 give 0.00125.
            return hingeI > 1e-6 ? axleDot * axleDot / hingeI : -1;
        }
        Vector3d local = new Quaterniond(s.sub().logicalPose().orientation()).conjugate()
                .transform(new Vector3d(u));
        // The inertia tensor is in the body frame, so u is rotated into it first.
        Vector3d iu = s.md().getInertiaTensor().transform(local, new Vector3d());
        double I = local.dot(iu);
        return I > 1e-6 ? 1 / I : -1;
    }

    /** Adds a couple's angular impulse to the side's load, projected onto its roll axis when rolling. */
    private static void addCouple(Map<UUID, Load> loads, Side s, Vector3d couple, double dt) {
        Vector3d axle = new Vector3d(couple);
        if (s.rolling()) {
            Vector3d ha = s.roll().axis;
            // A rolling side receives only the part of the couple along its roll axis.
            axle.set(ha).mul(couple.dot(ha));
        }
        Vector3d local = new Quaterniond(s.sub().logicalPose().orientation()).conjugate()
                .transform(axle.mul(dt), new Vector3d());
        loads.computeIfAbsent(s.sub().getUniqueId(), id -> new Load(s.sub(), s.handle())).forces
                .applyAngularImpulse(local);
    }

    /** Records the coupler torque and twist on a rolling side's roll. */
    private static void noteRoll(Side s, double delta, double twist) {
        if (s.rolling()) {
            // Torque sums over all links of the roll, while twist keeps the largest seen.
            s.roll().couplerTorque += Math.abs(delta);
            s.roll().couplerTwist = Math.max(s.roll().couplerTwist, Math.abs(twist));
        }
    }

    /** Takes the rest pose from both sides' seats while both roll. */
    private static void refreshRest(State st, Side a, Side b) {
        // The rest pose is B's seat relative to A's.
        st.rest = new Quaterniond(a.roll().seat).invert().mul(b.roll().seat);
        st.frozen = false;
    }

    /** Holds the last rest pose. */
    private static void freezeRest(State st) {
        // The rest pose is left as it was; only the flag changes.
        st.frozen = true;
    }

    /** Drops the state of pairs with a side that is no longer live. */
    public static void retain(Set<UUID> active) {
        // A pair is dropped when either side is no longer live.
        STATES.keySet().removeIf(p -> !active.contains(p.lo()) || !active.contains(p.hi()));
        ARTICULATED.retainAll(active);
    }

    public static void clearAll() {
        STATES.clear();
        SNAPSHOTS.clear();
        ARTICULATED.clear();
    }
}
