package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.impact.ImpactSpread;
import com.rallarel.loconautics.common.impact.TrainImpacts;
import com.rallarel.loconautics.common.impact.TrainKnockback;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.sable.SubLevelOverlap;
import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.buffer.BufferContactManager;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import com.rallarel.loconautics.trainphysics.rail.RailFrame;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelMergeWatcher;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Detects overlapping train cars on the same level and resolves the contact.
 *
 * Overlaps come from {@link SubLevelOverlap}. A fresh contact reports the crash,
 * feeds the closing speed into the impact and derail response, and then the
 * fault car is moved clear: a car still on its rails is rewound along them,
 * a loose car is pushed away with a velocity change. Pairs that stay buried
 * without making progress are derailed.
 */
public final class CarriageCollisions {
    /** Ignore overlaps shallower than this. */
    private static final double MIN_DEPTH = 0.25;

    /** Cap on the rail rewind distance per tick. */
    private static final double MAX_PUSH = 0.4;

    /** Share of the overlap depth a rail rewind closes, and the share of the separation room used as a stall kick. */
    private static final double PUSH_FRACTION = 0.5;

    /**
     * How closely the push must line up with the fault car's forward axis
     * before the rewind follows the push direction.
     */
    private static final double MIN_RAIL_ALIGNMENT = 0.2;

    /** Minimum separation speed. */
    private static final double MAX_SEPARATING_SPEED = 0.05;

    /** Ceiling on the separation speed. */
    private static final double MAX_SEPARATE_SPEED = 1.0;
    /** Separation speed granted per metre of overlap depth. */
    private static final double SEPARATE_PER_DEPTH = 3.0;
    /** Ticks a disable outlives the pair being apart. */
    private static final int LINGER_TICKS = 10;

    /** Ticks a pair may stay without getting shallower before it counts as stalled. */
    private static final int STALL_TICKS = 50;

    /** Ticks after a car first appears during which its overlaps are not treated as a stall. */
    private static final int LOAD_GRACE_TICKS = 100;

    /** How much shallower than the last shallowest depth an overlap must get to count as progress. */
    private static final double STALL_PROGRESS = 0.02;

    /** Bounding box margin at which the guard engages. */
    private static final double GUARD_NEAR = 6.0;

    /** Margin at which an engaged guard lets go, so the boundary does not flutter. */
    private static final double GUARD_CLEAR = 9.0;

    /** Colliding pairs with contact disabled, mapped to the ticks left before it is re-enabled. */
    private static final Map<SubLevelContacts.Pair, Integer> ACTIVE = new HashMap<>();
    /**
     * Stall tracking per overlapping pair. Entries survive only while the pair keeps hitting,
     * because expire prunes this map to the pairs hit this tick.
     */
    private static final Map<SubLevelContacts.Pair, Stall> STALLS = new HashMap<>();
    /** Pairs whose contact is currently disabled by the proximity guard. */
    private static final Set<SubLevelContacts.Pair> GUARDED = new HashSet<>();

    /**
     * Coupled pairs whose contact is held off by {@link #holdCoupledPairs}.
     */
    private static final Set<SubLevelContacts.Pair> COUPLED = new HashSet<>();

    /** When each car was first seen, for {@link #LOAD_GRACE_TICKS}. */
    private static final Map<UUID, Long> SEEN = new HashMap<>();
    /**
     * Ticks counted by tick(). Together with SEEN it measures how long a car has been present.
     */
    private static long age;
    /**
     * Each car body's velocity when the last tick ended, before this tick's contact solves took
     * the closing speed out of a fresh contact.
     */
    private static final Map<UUID, Vector3d> VELOCITY = new HashMap<>();

    /**
     * The shallowest depth seen so far for a pair, and the ticks since the overlap last got
     * shallower than that.
     */
    private static final class Stall {
        private double shallowest;
        private int ticks;

        private Stall(double shallowest) {
            this.shallowest = shallowest;
        }
    }

    private CarriageCollisions() {}

    /**
     * Drops all bookkeeping. Age keeps running, but SEEN is emptied, so every car gets a fresh
     * load grace.
     */
    public static void clear() {
        ACTIVE.clear();
        STALLS.clear();
        GUARDED.clear();
        COUPLED.clear();
        SEEN.clear();
        VELOCITY.clear();
    }

    private record Entry(SableTrain train, ServerSubLevel sub, Set<UUID> coupled) {}

    public static void tick() {
        Map<ServerLevel, List<Entry>> byLevel = new HashMap<>();
        for (SableTrain train : SableTrainRegistry.all()) {
            ServerLevel level = train.level();
            // Ghosts, cars without a car record and cars without a level take no part in any
            // contact handling this tick.
            if (level == null || train.isGhost() || train.car() == null) continue;
            ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
            if (sub == null) continue;
            byLevel.computeIfAbsent(level, key -> new ArrayList<>())
                .add(new Entry(train, sub, TrainConsist.neighbours(level, sub.getUniqueId())));
        }

        // Age is bumped before SEEN is filled, so a new car is stamped with this tick. It then
        // counts as settling for this tick and the next 99.
        age++;
        Set<UUID> present = new HashSet<>();
        for (List<Entry> entries : byLevel.values()) {
            for (Entry entry : entries) {
                present.add(entry.sub().getUniqueId());
                SEEN.putIfAbsent(entry.sub().getUniqueId(), age);
            }
        }
        // Cars that vanished are forgotten, so a car that reappears gets a new grace window.
        SEEN.keySet().retainAll(present);

        // The guard runs first so GUARDED already holds this tick's pairs when holdCoupledPairs
        // decides what it may re-enable.
        guardRailedPairs(byLevel.values());
        holdCoupledPairs(byLevel.values());

        Set<SubLevelContacts.Pair> hitting = new HashSet<>();
        for (Map.Entry<ServerLevel, List<Entry>> level : byLevel.entrySet()) {
            List<Entry> entries = level.getValue();
            ListIterator<Entry> outer = entries.listIterator();
            while (outer.hasNext()) {
                Entry a = outer.next();
                // Each unordered pair on a level is tested exactly once, a against every entry
                // after it.
                for (Entry b : entries.subList(outer.nextIndex(), entries.size())) pairOfTrains(a, b, hitting);
            }
            for (Entry entry : entries) TrainImpacts.cartIntoCreate(entry.train(), entry.sub());
        }

        // Runs after every pair is tested, so `hitting` is complete before lingers count down.
        expire(hitting);
        VELOCITY.clear();
        for (List<Entry> entries : byLevel.values())
            for (Entry entry : entries) VELOCITY.put(entry.sub().getUniqueId(), SubLevelData.linearVelocity(entry.sub()));
    }

    /**
     * Disables direct contact between uncoupled rigid cars whose bounding
     * boxes come near each other, and re-enables it once they have parted.
     * Pairs that are coupled or held by buffers are handed over to those owners.
     */
    private static void guardRailedPairs(Iterable<List<Entry>> levels) {
        // Pairs still near this tick. They replace GUARDED at the end.
        Set<SubLevelContacts.Pair> kept = new HashSet<>();
        Set<SubLevelContacts.Pair> handedOver = new HashSet<>();
        for (List<Entry> entries : levels) {
            for (int i = 0; i < entries.size(); i++) {
                for (int j = i + 1; j < entries.size(); j++) {
                    Entry a = entries.get(i), b = entries.get(j);
                    if (!guardable(a) || !guardable(b)) continue;
                    SubLevelContacts.Pair key = SubLevelContacts.Pair.of(
                        a.sub().getUniqueId(), b.sub().getUniqueId());
                    if (a.coupled().contains(b.sub().getUniqueId())
                        || BufferContactManager.engaged(a.sub().getUniqueId(), b.sub().getUniqueId())) {
                        // Couplings and buffers own these pairs' contact; the guard does not re-enable it.
                        handedOver.add(key);
                        continue;
                    }
                    // Hysteresis: a new pair engages within 6 m, and an engaged pair holds until
                    // it is more than 9 m apart. A pair 7 m apart stays as it was.
                    if (within(a.sub(), b.sub(), GUARDED.contains(key) ? GUARD_CLEAR : GUARD_NEAR)) {
                        SubLevelContacts.disableCoupled(a.sub(), b.sub());
                        kept.add(key);
                    }
                }
            }
        }
        // Only pairs the guard held last tick are re-enabled. A live collision linger in ACTIVE, a
        // coupling or a buffer still owns the others.
        for (SubLevelContacts.Pair key : GUARDED) {
            if (kept.contains(key) || handedOver.contains(key) || ACTIVE.containsKey(key)) continue;
            SubLevelContacts.enableCoupled(key.first(), key.second());
        }
        GUARDED.clear();
        GUARDED.addAll(kept);
    }

    /**
     * Keeps direct contact between coupled neighbours disabled while they
     * are coupled, and re-enables it once the pair parts.
     */
    private static void holdCoupledPairs(Iterable<List<Entry>> levels) {
        Set<SubLevelContacts.Pair> now = new HashSet<>();
        for (List<Entry> entries : levels) {
            for (Entry a : entries) {
                for (Entry b : entries) {
                    // The strict ordering visits each coupled pair once and skips a car paired
                    // with itself.
                    if (a.sub().getUniqueId().compareTo(b.sub().getUniqueId()) < 0
                        && a.coupled().contains(b.sub().getUniqueId())) {
                        SubLevelContacts.disableCoupled(a.sub(), b.sub());
                        now.add(SubLevelContacts.Pair.of(a.sub().getUniqueId(), b.sub().getUniqueId()));
                    }
                }
            }
        }
        for (SubLevelContacts.Pair key : COUPLED) {
            // A pair still coupled, guarded or in a collision linger keeps its contact disabled.
            if (now.contains(key) || GUARDED.contains(key) || ACTIVE.containsKey(key)) continue;
            SubLevelContacts.enableCoupled(key.first(), key.second());
        }
        COUPLED.clear();
        COUPLED.addAll(now);
    }

    /** A rigid, non-monorail car not held by a staff. */
    private static boolean guardable(Entry entry) {
        return RailFrame.modeOf(entry.train()) == RailFrame.Mode.RIGID
            && !TrainPropulsion.isMonorail(entry.train())
            && !ExternalForceDerail.staffHolds(entry.sub());
    }

    private static boolean within(ServerSubLevel a, ServerSubLevel b, double margin) {
        BoundingBox3dc boxA = a.boundingBox(), boxB = b.boundingBox();
        // Without both boxes a pair never counts as near.
        if (boxA == null || boxB == null) return false;
        // Box overlap with every axis widened by the margin, so boxes up to `margin` apart on each
        // axis still count.
        return boxA.minX() - margin <= boxB.maxX() && boxB.minX() - margin <= boxA.maxX()
            && boxA.minY() - margin <= boxB.maxY() && boxB.minY() - margin <= boxA.maxY()
            && boxA.minZ() - margin <= boxB.maxZ() && boxB.minZ() - margin <= boxA.maxZ();
    }

    private static void pairOfTrains(Entry a, Entry b, Set<SubLevelContacts.Pair> hitting) {
        // Only a's neighbour set is checked here.
        if (a.coupled().contains(b.sub().getUniqueId())) return;
        // Pairs held by buffers are left to the buffer logic.
        if (BufferContactManager.engaged(a.sub().getUniqueId(), b.sub().getUniqueId())) return;
        if (SubLevelMergeWatcher.mergingPair(a.sub().getLevel(), a.sub().getUniqueId(), b.sub().getUniqueId())) return;
        SubLevelOverlap.Hit hit = SubLevelOverlap.test(a.sub(), b.sub());
        SubLevelContacts.Pair key = SubLevelContacts.Pair.of(a.sub().getUniqueId(), b.sub().getUniqueId());
        // A missed or too-shallow hit is not added to `hitting`, so its linger counts down and its
        // stall entry is dropped in expire.
        if (hit == null || hit.depth() < MIN_DEPTH) return;

        hitting.add(key);
        // While a pair keeps hitting, the linger is reset to 10 each tick. Only a pair absent from
        // ACTIVE counts as a fresh contact.
        boolean fresh = ACTIVE.put(key, LINGER_TICKS) == null;
        // The stall check runs before resolve, and resolve still runs on the same tick.
        if (stalled(key, a, b, hit)) {
            derailStalled(key, a, b, hit);
        }
        resolve(a, b, hit, fresh);
    }

    private static boolean stalled(SubLevelContacts.Pair key, Entry a, Entry b, SubLevelOverlap.Hit hit) {
        // Loose, monorail and staff-held cars are never watched for stalls.
        if (loose(a) || loose(b)
            || TrainPropulsion.isMonorail(a.train()) || TrainPropulsion.isMonorail(b.train())
            || ExternalForceDerail.staffHolds(a.sub()) || ExternalForceDerail.staffHolds(b.sub())) {
            STALLS.remove(key);
            return false;
        }
        // Cars that only just appeared are still settling and are not watched either.
        if (settling(a) || settling(b)) {
            STALLS.remove(key);
            return false;
        }
        // The first watched tick records the starting depth with zero ticks.
        Stall stall = STALLS.computeIfAbsent(key, k -> new Stall(hit.depth()));
        // Progress needs a drop of more than 0.02. From 0.50, the depth must fall below 0.48 to
        // reset the count.
        if (hit.depth() < stall.shallowest - STALL_PROGRESS) {
            stall.shallowest = hit.depth();
            stall.ticks = 0;
            return false;
        }
        // Fires on the 50th tick without progress. derailStalled then removes the entry, so
        // counting restarts.
        return ++stall.ticks >= STALL_TICKS;
    }

    /** Whether the car was first seen less than {@link #LOAD_GRACE_TICKS} ago. */
    private static boolean settling(Entry entry) {
        // A car missing from SEEN counts as seen this tick, so it is settling.
        return age - SEEN.getOrDefault(entry.sub().getUniqueId(), age) < LOAD_GRACE_TICKS;
    }

    /** Whether the car is derailed or running on free physics. */
    private static boolean loose(Entry entry) {
        return entry.train().isDerailed() || entry.train().isPhysics();
    }

    /**
     * Derails both cars of a pair that stayed buried in each other, kicking
     * them apart along the contact axis.
     */
    private static void derailStalled(SubLevelContacts.Pair key, Entry a, Entry b, SubLevelOverlap.Hit hit) {
        STALLS.remove(key);
        // Kick is half the separation room. Example: depth 0.3 and no closing speed gives room 0.9
        // and a kick of 0.45, with a sent along -axis and b along +axis.
        Vector3d kick = new Vector3d(hit.axis()).mul(separationRoom(a, b, hit) * PUSH_FRACTION);
        TrainImpacts.throwOff(a.train(), a.sub(), new Vector3d(kick).negate());
        TrainImpacts.throwOff(b.train(), b.sub(), kick);
        LoconauticsConstants.LOGGER.info(
            "[collision] cars {} and {} stayed inside each other at depth {}, derailed both",
            LogFormat.shortId(a.sub().getUniqueId()),
            LogFormat.shortId(b.sub().getUniqueId()),
            String.format(Locale.ROOT, "%.2f", hit.depth()));
    }

    /**
     * Picks the fault car and moves it clear. A loose fault car is pushed
     * away with a velocity change; a fault car on its rails is only moved
     * when the other car is loose, by rewinding its consist along the rails.
     */
    private static void resolve(Entry a, Entry b, SubLevelOverlap.Hit hit, boolean fresh) {
        double closing = closing(a.sub(), b.sub(), hit);
        boolean faultIsA;
        // Below 0.001 the closing speed is treated as zero.
        if (Math.abs(closing) > 0.001) {
            // The car that contributes more of the closing speed is at fault.
            faultIsA = closingShareOfA(a.sub(), b.sub(), hit) >= 0.5;
        } else {
            // With no closing speed, the car with the higher nominal speed is at fault.
            faultIsA = Math.abs(a.train().speed()) >= Math.abs(b.train().speed());
        }
        Entry fault = faultIsA ? a : b;
        Entry other = faultIsA ? b : a;

        // Chat, advancements and the impact response fire only on a fresh contact. A pair that
        // touches again within its linger is not fresh.
        if (fresh) {
            TrainStatusChat.crashWith(a.train(), b.train());
            TrainStatusChat.crashWith(b.train(), a.train());
            TrainAdvancements.crashed(a.sub(), a.train());
            TrainAdvancements.crashed(b.sub(), b.train());
            // The impact takes the closing speed from before this tick's contact solves. A separating
            // pair has negative closing speed and feeds zero into the impact.
            derailOnImpact(a, b, hit, Math.max(0.0, closingBefore(a.sub(), b.sub(), hit, closing)));
            ForceTrace.note(fault.sub(), ForceSource.COLLISION, contactPoint(a.sub(), b.sub()),
                "hit " + LogFormat.shortId(other.sub().getUniqueId())
                    + " depth=" + String.format(Locale.ROOT, "%.2f", hit.depth())
                    + " closing=" + String.format(Locale.ROOT, "%.2f", closing));
        }

        // Direction that moves the fault car away from the other car.
        Vector3d push = new Vector3d(hit.axis()).mul(faultIsA ? -1 : 1);
        // Example: depth 0.3 gives 0.15. Any depth of 0.8 or more gives the 0.4 cap.
        double distance = Math.min(MAX_PUSH, hit.depth() * PUSH_FRACTION);
        if (fault.train().isDerailed() || fault.train().isPhysics()) {
            SubLevelContacts.disable(fault.sub(), other.sub());
            // No push on the first tick of a contact.
            double room = fresh ? 0.0 : separationRoom(a, b, hit);
            if (room > 0.0) {
                Vector3d dv = new Vector3d(push).mul(room);
                TrainKnockback.applyKnockbackNow(fault.train(), dv);
                ForceTrace.deltaV(fault.sub(), ForceSource.COLLISION, dv, contactPoint(a.sub(), b.sub()),
                    "loose car pushed clear of "
                        + LogFormat.shortId(other.sub().getUniqueId()));
            }
            return;
        }
        // When both cars are on their rails, nothing is moved and contact is not disabled here.
        // Such pairs are left to stall detection.
        if (!other.train().isDerailed() && !other.train().isPhysics()) return;

        Vec3 forward = fault.train().car().carriage().forward();
        // Cosine-like measure of how well the push lines up with the fault car's forward axis,
        // assuming forward is unit length.
        double along = push.x * forward.x + push.y * forward.y + push.z * forward.z;
        double sign;
        if (Math.abs(along) >= MIN_RAIL_ALIGNMENT) {
            // The push runs along the rails: rewind in the push direction.
            sign = Math.signum(along);
        } else {
            // Broadside contact: back the rake off against its own travel.
            sign = -Math.signum(fault.train().speed());
        }
        // Contact is disabled below even when no rewind happens.
        if (sign != 0) {
            rewindConsist(fault, sign * distance, forward);
            ForceTrace.note(fault.sub(), ForceSource.RAIL_REWIND, contactPoint(a.sub(), b.sub()),
                "backed the rake " + String.format(Locale.ROOT, "%.2f", sign * distance) + " along its rail");
        }
        SubLevelContacts.disable(fault.sub(), other.sub());
    }

    /**
     * Feeds the closing speed into the impact model: each side's speed change
     * comes from both rake masses, cars past the derail threshold are thrown
     * off, and the change is spread through each consist. Coupled pairs are
     * skipped unless the config allows derailing them.
     */
    private static void derailOnImpact(Entry a, Entry b, SubLevelOverlap.Hit hit, double closing) {
        double massA = TrainImpacts.rakeMass(a.train(), a.sub());
        double massB = TrainImpacts.rakeMass(b.train(), b.sub());
        double changeA = TrainImpacts.speedChange(closing, massA, massB);
        double changeB = TrainImpacts.speedChange(closing, massB, massA);
        // When the config forbids it, pairs connected through a consist skip the whole impact,
        // throw-off and spread included.
        if (!LoconauticsConfig.DERAIL_COUPLED_COLLISION.get()
            && TrainConsist.connectedSubLevels(a.sub().getLevel(), a.sub().getUniqueId())
                .contains(b.sub().getUniqueId())) return;
        boolean offA = TrainImpacts.derails(changeA);
        boolean offB = TrainImpacts.derails(changeB);
        Vector3d kickA = new Vector3d(hit.axis()).mul(-changeA);
        Vector3d kickB = new Vector3d(hit.axis()).mul(changeB);
        if (offA) TrainImpacts.throwOff(a.train(), a.sub(), kickA);
        if (offB) TrainImpacts.throwOff(b.train(), b.sub(), kickB);
        // A monorail car is not treated as already hit, even when thrown off.
        shoveConsist(a, kickA, offA && !TrainPropulsion.isMonorail(a.train()));
        shoveConsist(b, kickB, offB && !TrainPropulsion.isMonorail(b.train()));
    }

    /** Spreads the struck car's speed change through its consist. */
    private static void shoveConsist(Entry struck, Vector3d deltaV, boolean struckAlreadyHit) {
        ImpactSpread.spread(struck.train().level(), struck.train(), deltaV, struckAlreadyHit);
    }

    /**
     * The separation speed for this contact: scaled with the overlap depth
     * between a floor and a cap, plus the current closing speed.
     */
    private static double separationRoom(Entry a, Entry b, SubLevelOverlap.Hit hit) {
        // Depth times 3, clamped to 0.05–1.0, then raised by the closing speed. Example: depth
        // 0.25 gives 0.75. With closing −0.9 the room is 0 and nothing is pushed.
        double wanted = Math.max(MAX_SEPARATING_SPEED, Math.min(MAX_SEPARATE_SPEED, hit.depth() * SEPARATE_PER_DEPTH));
        return Math.max(0.0, wanted + closing(a.sub(), b.sub(), hit));
    }

    /**
     * Relative velocity of a against b along the contact axis, read at the
     * contact point.
     */
    private static double closing(ServerSubLevel a, ServerSubLevel b, SubLevelOverlap.Hit hit) {
        Vector3d point = contactPoint(a, b);
        Vector3d velA = TrackHostMotion.railVelocity(a.getLevel(), a, point, new Vector3d());
        Vector3d velB = TrackHostMotion.railVelocity(b.getLevel(), b, point, new Vector3d());
        // Positive means a is moving toward b along the axis.
        return velA.sub(velB).dot(hit.axis());
    }

    /** Relative velocity of a against b along the contact axis when the last tick ended; {@code now} without both. */
    private static double closingBefore(ServerSubLevel a, ServerSubLevel b, SubLevelOverlap.Hit hit, double now) {
        Vector3d velA = VELOCITY.get(a.getUniqueId()), velB = VELOCITY.get(b.getUniqueId());
        return velA == null || velB == null ? now : new Vector3d(velA).sub(velB).dot(hit.axis());
    }

    /**
     * Midpoint of the two sub-level positions, where both closing speeds
     * are read.
     */
    private static Vector3d contactPoint(ServerSubLevel a, ServerSubLevel b) {
        return SubLevelData.position(a).add(SubLevelData.position(b)).mul(0.5);
    }

    /**
     * a's share of the closing speed along the contact axis; 0.5 when
     * neither side moves along it.
     */
    private static double closingShareOfA(ServerSubLevel a, ServerSubLevel b, SubLevelOverlap.Hit hit) {
        Vector3d point = contactPoint(a, b);
        // intoB is a's speed toward b and intoA is b's speed toward a. Example: 2 and 1 give a a
        // share of 2/3. Moving away contributes nothing to the numerator.
        double intoB = TrackHostMotion.railVelocity(a.getLevel(), a, point, new Vector3d()).dot(hit.axis());
        double intoA = -TrackHostMotion.railVelocity(b.getLevel(), b, point, new Vector3d()).dot(hit.axis());
        double total = Math.abs(intoA) + Math.abs(intoB);
        if (total <= 1.0e-9) return 0.5;
        return Math.max(0.0, intoB) / total;
    }

    /**
     * Advances every on-rail car of the fault car's consist along its rails
     * by {@code ds}, flipping the sign for cars facing against the fault car.
     */
    private static void rewindConsist(Entry fault, double ds, Vec3 faultForward) {
        ServerLevel level = fault.train().level();
        for (UUID id : TrainConsist.orderedChain(level, fault.sub().getUniqueId())) {
            SableTrain member = SableTrainRegistry.bySubLevel(id);
            // Missing or loose members are not advanced, though the rest of the chain still is.
            if (member == null || member.car() == null || member.car().carriage() == null
                || member.isDerailed() || member.isPhysics()) continue;
            Vec3 memberForward = member.car().carriage().forward();
            double dot = memberForward.x * faultForward.x + memberForward.y * faultForward.y + memberForward.z * faultForward.z;
            // Members facing against the fault car get the opposite sign, so the whole rake moves
            // the same way.
            TrainRailAdvance.advanceRail(member.car(), dot < 0.0 ? -ds : ds);
        }
    }

    private static void expire(Set<SubLevelContacts.Pair> hitting) {
        // A single tick without a hit clears a pair's stall count.
        STALLS.keySet().retainAll(hitting);
        Iterator<Map.Entry<SubLevelContacts.Pair, Integer>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SubLevelContacts.Pair, Integer> entry = it.next();
            if (hitting.contains(entry.getKey())) continue;
            // The linger counts down only on ticks apart. Contact is re-enabled on the 10th such
            // tick unless the guard still holds the pair.
            int left = entry.getValue() - 1;
            if (left > 0) {
                entry.setValue(left);
            } else {
                if (!GUARDED.contains(entry.getKey())) {
                    SubLevelContacts.enableCoupled(entry.getKey().first(), entry.getKey().second());
                }
                it.remove();
            }
        }
    }
}
