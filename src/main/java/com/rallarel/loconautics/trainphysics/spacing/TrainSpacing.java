package com.rallarel.loconautics.trainphysics.spacing;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.debug.GhostConsistTrace;
import com.rallarel.loconautics.trainphysics.drive.TrainPropulsion;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps ghost trains from running into or embodying inside other trains and blocked terrain.
 * Three callers: {@link #mayEmbody} gates a ghost's embodiment on footprint overlap,
 * {@link #ghostStep} caps each ghost's step from a scan of its own track, and
 * {@link #limitLoaded} caps each embodied consist's target and speed from the same scan.
 *
 * <p>The scan is a point walked along the member's own rail by {@link RouteScout}, finding
 * other trains' footprints and, through {@link GhostObstacles}, blocked terrain.
 *
 * <p>All work runs on the server thread. The footprints are rebuilt once per server tick, and
 * only while at least one ghost exists.
 */
public final class TrainSpacing {

    /** Standoff kept short of a scanned obstacle. */
    private static final double MIN_GAP = 1.5;
    /** Overlap depth that counts as a collision. */
    private static final double MIN_DEPTH = 0.25;
    /** Ticks before a closed embody gate is checked again. */
    private static final int GATE_RETRY_TICKS = 10;
    /** Ticks a hold stays alive without being renewed. */
    private static final int HOLD_EXPIRY_TICKS = 40;
    /** Ticks a hold must have lasted before it starts nudging. */
    private static final int NUDGE_DELAY_TICKS = 30;
    /** Largest nudge step per pulse. */
    private static final double NUDGE_STEP = 0.08;
    /** Minimum alignment of the blocker direction with the car axis for a nudge to be chosen. */
    private static final double NUDGE_MIN_ALIGNMENT = 0.5;

    /** Fraction of the service brake used for spacing stops. */
    private static final double LOADED_BRAKE_MARGIN = 0.70;
    /** Minimum ticks between rate-limited traces of one train. */
    private static final int TRACE_PERIOD_TICKS = 20;

    /**
     * @param since the tick the gate first closed
     * @param dirX  the nudge direction along the car axis, or zero when no nudge was chosen
     */
    private record Held(long since, long expires, double dirX, double dirZ) {
    }

    /** A ghost currently held short of another train. Expiry-checked on read. */
    private static final Map<UUID, Held> HELD = new HashMap<>();

    /** A ghost's next embody-gate check tick. */
    private static final Map<UUID, Long> NEXT_RETARGET = new HashMap<>();

    /** Last trace tick per train. */
    private static final Map<UUID, Long> TRACE_CONTEXT = new HashMap<>();

    /** Per-tick caches: the footprints, the budgets and what capped them. */
    private static final Map<UUID, Footprint> FOOTPRINT = new HashMap<>();
    /**
     * Keyed by member id alone, so the first query in a tick fixes the value for that member.
     */
    private static final Map<UUID, Double> BUDGET = new HashMap<>();
    /** Scan finding label for the trace. */
    private static final Map<UUID, String> VERDICT = new HashMap<>();
    /**
     * What capped each member this tick. All of these are cleared by refresh.
     */
    private static final Map<UUID, SableTrain> WHO_BLOCKS = new HashMap<>();
    private static final Map<UUID, BlockPos> WHO_BLOCKS_POS = new HashMap<>();

    /** The tick and server the caches were built for. */
    private static int footprintTick = -1;
    private static MinecraftServer footprintServer;
    /**
     * Ghosts counted at the last refresh. Zero means FOOTPRINT was left empty.
     */
    private static int ghostCount;

    private TrainSpacing() {
    }

    /**
     * Drops all spacing state.
     */
    public static void clear() {
        HELD.clear();
        NEXT_RETARGET.clear();
        TRACE_CONTEXT.clear();
        FOOTPRINT.clear();
        BUDGET.clear();
        VERDICT.clear();
        WHO_BLOCKS.clear();
        WHO_BLOCKS_POS.clear();
        footprintTick = -1;
        footprintServer = null;
        ghostCount = 0;
    }

    /** Drops hold, retry and trace state for trains not in {@code live}. */
    public static void forget(Set<UUID> live) {
        // The per-tick caches are left alone here; the next tick's refresh rebuilds them.
        HELD.keySet().retainAll(live);
        NEXT_RETARGET.keySet().retainAll(live);
        TRACE_CONTEXT.keySet().retainAll(live);
    }

    /**
     * A ghost's allowed step for this pulse: the ordinary drive speed clamped so it can still
     * stop short of the nearest scanned obstacle. A consist already held is commanded still,
     * with a nudge step along its axis once the hold has lasted long enough.
     */
    public static double ghostStep(SableTrain train) {
        double ds = train.speed();
        MinecraftServer server = serverOf(train);
        if (server == null) {
            return ds;
        }
        long now = train.level().getGameTime();
        // The hold is checked before the zero-speed exit, so a held consist still gets its nudge.
        Held held = heldFor(train, now);
        if (held != null) {
            return holdStep(train, held, now, server);
        }
        if (ds == 0.0) {
            return 0.0;
        }
        refresh(server);
        double cap = consistBudget(train, true);
        // Nothing found, so any earlier blocked status is cleared.
        if (cap == Double.POSITIVE_INFINITY) {
            TrainStatusChat.unblocked(train);
            return ds;
        }
        // Constant-deceleration stopping law: the speed that still stops within the budget,
        // and never more than the budget itself.
        double allowed = Math.min(cap, Math.sqrt(2.0 * loadedBrake() * cap));
        if (Math.abs(ds) <= allowed) {
            return ds;
        }
        double clamped = Math.copySign(allowed, ds);
        train.setSpeed(clamped);
        // Any consist member's finding can be the binding one, not just the pulsing ghost's own.
        UUID blocked = blockedMember(train);
        trace(train,
                now,
                "ghost brake",
                String.format("speed=%.3f allowed=%.3f budget=%.2f blocker=%s",
                        ds,
                        allowed,
                        cap,
                        blocked == null ? "none" : VERDICT.get(blocked)));
        // A terrain finding takes precedence over a train finding. A null id matches neither map.
        if (WHO_BLOCKS_POS.containsKey(blocked)) {
            TrainStatusChat.blockedByBlocks(train, WHO_BLOCKS_POS.get(blocked));
        } else if (blocked != null) {
            TrainStatusChat.blockedBy(train, WHO_BLOCKS.get(blocked));
        }
        return clamped;
    }

    /**
     * The first consist member with a recorded blocker this tick, or null when none has one.
     */
    private static UUID blockedMember(SableTrain train) {
        for (SableTrain member : membersOf(train)) {
            if (WHO_BLOCKS.containsKey(member.id()) || WHO_BLOCKS_POS.containsKey(member.id())) {
                return member.id();
            }
        }
        return null;
    }

    /**
     * Bounds an embodied consist against ghosts ahead of it: its target speed is clamped to
     * what the loaded brake can stop within the scanned budget, and its actual speed to what
     * the emergency brake can. Does nothing while no ghost exists.
     */
    public static void limitLoaded(SableTrain train) {
        MinecraftServer server = serverOf(train);
        if (server == null || train.isGhost() || train.isDerailed() || train.isPhysics()) {
            return;
        }
        refresh(server);
        // With no ghosts there are no footprints, so there is nothing to scan against.
        if (ghostCount == 0) {
            return;
        }
        double target = train.targetSpeed();
        double cap = consistBudget(train, false);
        if (cap == Double.POSITIVE_INFINITY) {
            return;
        }
        // Unlike the ghost step, this is not also capped by the budget itself.
        double allowed = Math.sqrt(2.0 * loadedBrake() * cap);
        // A standing train's direction of motion is taken from its target.
        double motion = Math.abs(train.speed()) > 0.001 ? train.speed() : target;
        if (Math.abs(target) > allowed && target * motion >= 0.0) {
            // A target opposing the actual motion is left alone: it is the command that moves
            // the consist away.
            train.setTargetSpeed(Math.copySign(allowed, target));
            trace(train,
                    train.level().getGameTime(),
                    "loaded brake",
                    String.format("target=%.3f allowed=%.3f budget=%.2f blocker=%s",
                            target,
                            allowed,
                            cap,
                            VERDICT.get(train.id())));
        }
        // The actual speed gets the harder emergency ceiling. Example: a budget of 4 gives
        // sqrt(1.2), about 1.10.
        double hardAllowed = Math.sqrt(2.0 * emergencyBrake() * cap);
        if (Math.abs(train.speed()) > hardAllowed) {
            double before = train.speed();
            train.setSpeed(Math.copySign(hardAllowed, before));
            trace(train,
                    train.level().getGameTime(),
                    "loaded emergency",
                    String.format("speed=%.3f hard=%.3f budget=%.2f blocker=%s",
                            before,
                            hardAllowed,
                            cap,
                            VERDICT.get(train.id())));
        }
    }

    /**
     * May the ghost embody? Not while any of its members' footprints overlaps another train's.
     * A refused ghost is held and checked again after {@link #GATE_RETRY_TICKS}; with no
     * overlap left the hold is released.
     */
    public static boolean mayEmbody(SableTrain train) {
        MinecraftServer server = serverOf(train);
        if (server == null || train.isDerailed() || train.isPhysics()) {
            return true;
        }
        long now = train.level().getGameTime();
        UUID id = train.id();
        Long due = NEXT_RETARGET.get(id);
        // Within the retry window the gate stays shut without any scan.
        if (due != null && now < due) {
            return false;
        }
        refresh(server);
        Footprint own = null;
        Footprint other = null;
        // Only ghost members are checked, and the first member with an overlap supplies both
        // footprints. So own is non-null whenever other is.
        for (SableTrain member : membersOf(train)) {
            Footprint footprint = FOOTPRINT.get(member.id());
            Footprint overlap = footprint == null ? null : firstOverlap(member, footprint);
            if (overlap != null) {
                own = footprint;
                other = overlap;
                break;
            }
        }
        Held held = HELD.get(id);
        if (other == null) {
            NEXT_RETARGET.remove(id);
            TrainStatusChat.unblocked(train);
            if (HELD.remove(id) != null) {
                trace(train, now, "gate open", "no overlap left");
            }
            return true;
        }
        NEXT_RETARGET.put(id, now + GATE_RETRY_TICKS);
        double dx = other.x() - own.x();
        double dz = other.z() - own.z();
        double dist = Math.hypot(dx, dz);
        // The cosine between the car axis and the direction to the peer. Coincident centres give
        // zero, so no nudge is chosen.
        double parallel = dist < 1.0e-6 ? 0.0
                : (dx * own.ax() + dz * own.az()) / dist;
        // The nudge runs along the car axis, away from the blocking peer, and only when the
        // peer lies far enough along that axis.
        double away = Math.abs(parallel) >= NUDGE_MIN_ALIGNMENT ? -Math.signum(parallel) : 0.0;
        // since survives renewals, so the nudge delay counts from the first refusal. Retries every
        // 10 ticks renew the 40-tick expiry, so the hold lives as long as the gate keeps refusing.
        HELD.put(id,
                new Held(held == null ? now : held.since(),
                        now + HOLD_EXPIRY_TICKS,
                        own.ax() * away,
                        own.az() * away));
        TrainStatusChat.blockedBy(train, other.train());
        trace(train,
                now,
                "gate closed",
                String.format("car %s overlaps %s depth=%.2f nudge=%s",
                        LogFormat.shortId(own.train().id()),
                        LogFormat.shortId(other.train().id()),
                        Footprint.overlapDepth(own, other),
                        away != 0.0));
        return false;
    }

    /** Drops a ghost's gate retry and hold. */
    public static void release(SableTrain train) {
        NEXT_RETARGET.remove(train.id());
        HELD.remove(train.id());
    }

    /**
     * One held pulse: the train is stopped, and once the hold has lasted
     * {@link #NUDGE_DELAY_TICKS} with a nudge direction, it steps a little along that direction
     * as far as the room allows.
     */
    private static double holdStep(SableTrain train, Held held, long now, MinecraftServer server) {
        // A held ghost is stopped every pulse, nudge or not.
        train.setSpeed(0.0);
        if (now - held.since() < NUDGE_DELAY_TICKS || (held.dirX() == 0.0 && held.dirZ() == 0.0)) {
            return 0.0;
        }
        refresh(server);
        Footprint own = FOOTPRINT.get(train.id());
        if (own == null) {
            return 0.0;
        }
        // The nudge direction projected onto this car's axis.
        double progress = held.dirX() * own.ax() + held.dirZ() * own.az();
        // The direction may come from a mate's hold. Below 0.5 it runs mostly across this car, so
        // no nudge is made.
        if (Math.abs(progress) < 0.5) {
            return 0.0;
        }
        double progressSign = Math.signum(progress);
        double available = roomToward(train, own, progressSign);
        double step = Math.min(NUDGE_STEP, available);
        // Room this small counts as none.
        if (step <= 1.0e-4) {
            trace(train,
                    now,
                    "nudge blocked",
                    String.format("room=%.2f toward sign %.0f",
                            available,
                            progressSign));
            return 0.0;
        }
        trace(train,
                now,
                "nudge",
                String.format("step=%.3f sign=%.0f room=%.2f",
                        step,
                        progressSign,
                        available));
        return progressSign * step;
    }

    /**
     * The smallest scanned room among the consist's members roughly parallel to this car,
     * measured in the nudge direction.
     */
    private static double roomToward(SableTrain train, Footprint own, double sign) {
        double min = Double.POSITIVE_INFINITY;
        for (SableTrain member : membersOf(train)) {
            Footprint footprint = FOOTPRINT.get(member.id());
            if (footprint == null) {
                continue;
            }
            // Members turned across this car's axis are skipped; reversed ones scan the other way.
            double alignment = member == train ? 1.0 : footprint.ax() * own.ax() + footprint.az() * own.az();
            if (Math.abs(alignment) < 0.5) {
                continue;
            }
            // Only samples within 1.82 are taken, so a finding leaves at most 0.82 free, below
            // MIN_GAP, and gives zero room. In effect the nudge moves only when the scan finds
            // nothing, blocked terrain included.
            double budget = scanBudget(member,
                    footprint,
                    sign * Math.signum(alignment),
                    1.82,
                    false);
            min = Math.min(min, budget);
        }
        return min;
    }

    /**
     * The hold covering a ghost for this pulse: its own, or any consist member's still alive
     * now, so the whole consist stops together.
     */
    private static Held heldFor(SableTrain train, long now) {
        Held own = HELD.get(train.id());
        if (own != null) {
            return own.expires() >= now ? own : null;
        }
        Set<UUID> cache = train.consistCache();
        // A cache of one or fewer holds no mates to check.
        if (cache.size() <= 1) {
            return null;
        }
        for (UUID id : cache) {
            // Cache entries are sub-level ids, resolved to trains through the registry.
            SableTrain mate = SableTrainRegistry.bySubLevel(id);
            Held held = mate == null ? null : HELD.get(mate.id());
            if (held != null && held.expires() >= now) {
                return held;
            }
        }
        return null;
    }

    /**
     * The smallest budget across the consist's members of the same kind (ghost or loaded):
     * the coupled cars stop together, so the tightest room binds all of them.
     */
    private static double consistBudget(SableTrain train, boolean ghosts) {
        double min = memberBudget(train, ghosts);
        if (train.consistCache().size() <= 1) {
            return min;
        }
        for (UUID id : train.consistCache()) {
            SableTrain member = SableTrainRegistry.bySubLevel(id);
            // Members of the other kind are skipped.
            if (member != null && member.isGhost() == ghosts) {
                min = Math.min(min, memberBudget(member, ghosts));
            }
        }
        return min;
    }

    /**
     * Room ahead of this member along its own rail, cached per tick. A standing loaded member
     * scans in the direction of its target. The look-ahead covers the braking distance plus a
     * margin.
     */
    private static double memberBudget(SableTrain train, boolean ghosts) {
        // Derailed, physics-driven or carless members impose no limit.
        if (train.isDerailed() || train.isPhysics() || train.car() == null) {
            return Double.POSITIVE_INFINITY;
        }
        Double cached = BUDGET.get(train.id());
        if (cached != null) {
            return cached;
        }
        // A ghost uses its actual speed even when standing, so a stopped ghost member imposes no
        // limit.
        double speed = train.isGhost() || Math.abs(train.speed()) > 0.001
                ? train.speed() : train.targetSpeed();
        Footprint own = FOOTPRINT.get(train.id());
        double budget = Double.POSITIVE_INFINITY;
        if (own != null && Math.abs(speed) > 1.0e-4) {
            // The braking distance at the higher of speed and target, plus two ticks of travel and
            // a fixed 7.5. Example: v 0.5 with a brake of 0.035 gives 3.57 + 1 + 7.5, about 12.1.
            double v = Math.max(Math.abs(speed), Math.abs(train.targetSpeed()));
            double look = v * v / (2.0 * loadedBrake())
                    + 2.0 * v
                    + 1.5 + 6.0;
            // A ghost scans against every train and terrain; a loaded member scans against ghosts
            // only and never against terrain.
            budget = scanBudget(train, own, Math.signum(speed), look, !ghosts);
        }
        BUDGET.put(train.id(), budget);
        return budget;
    }

    /**
     * Scans ahead of a member against nearby footprints of other consists and, when not limited
     * to ghosts, against blocked terrain, recording the finding for the trace. Returns the free
     * distance less {@link #MIN_GAP}, or infinity when nothing was found.
     */
    private static double scanBudget(SableTrain train, Footprint own, double sign, double look, boolean ghostsOnly) {
        List<Footprint> hits = null;
        for (Footprint peer : FOOTPRINT.values()) {
            // The && binds before ||: peers on other levels or in the same consist are skipped,
            // and so are loaded peers when only ghosts count.
            if (peer.level() != own.level() || ghostsOnly && !peer.train().isGhost() || sameConsist(train, peer.train())) {
                continue;
            }
            // Coarse cull: a peer beyond the look-ahead plus both extents and 2 blocks of slack
            // can never be reached by the walk.
            if (own.horizontalDistance(peer.x(), peer.z()) > look + own.halfLength() + peer.reach() + 2.0) {
                continue;
            }
            if (hits == null) {
                hits = new ArrayList<>();
            }
            hits.add(peer);
        }
        boolean scanBlocks = !ghostsOnly && GhostObstacles.any(train.level());
        if (hits == null && !scanBlocks) {
            return Double.POSITIVE_INFINITY; // spend no scan on an open line
        }
        RouteScout.Scan scan = RouteScout.scan(train, own, sign, look, hits == null ? List.of() : hits, scanBlocks ? train.level() : null);
        if (scan == null) {
            return Double.POSITIVE_INFINITY;
        }
        // A scan reports a block or a hit, never both.
        if (scan.block() != null) {
            WHO_BLOCKS_POS.put(train.id(),
                    scan.block());
            VERDICT.put(train.id(),
                    String.format("blocks at %s free=%.2f",
                            scan.block().toShortString(),
                            scan.free()));
            return Math.max(0.0, scan.free() - MIN_GAP);
        }
        if (scan.hit() == null) {
            return Double.POSITIVE_INFINITY;
        }
        Footprint blocker = scan.hit();
        double toCenter = own.horizontalDistance(blocker.x(), blocker.z());
        WHO_BLOCKS.put(train.id(), blocker.train());
        VERDICT.put(train.id(),
                String.format("%s %s free=%.2f centers=%.2f endGap=%.2f " +
                                "ownHalf=%.2f otherHalf=%.2f extentNull=%s/%s [%s]",
                LogFormat.shortId(blocker.train().id()),
                blocker.train().isGhost() ? "ghost" : "loaded",
                scan.free(),
                toCenter,
                toCenter - own.halfLength() - blocker.halfLength(),
                own.halfLength(),
                blocker.halfLength(),
                train.extent() == null,
                blocker.train().extent() == null,
                GhostConsistTrace.blockerText(blocker.train())));
        return Math.max(0.0, scan.free() - MIN_GAP);
    }

    /**
     * The first peer outside the consist that overlaps this footprint deeper than
     * {@link #MIN_DEPTH}, or null.
     */
    private static Footprint firstOverlap(SableTrain train, Footprint own) {
        for (Footprint peer : FOOTPRINT.values()) {
            if (peer.level() == own.level() &&
                    !sameConsist(train, peer.train()) &&
                    Footprint.overlapDepth(own, peer) > MIN_DEPTH) {
                return peer;
            }
        }
        return null;
    }

    private static boolean sameConsist(SableTrain a, SableTrain b) {
        // Checked both ways, so membership recorded in either train's cache counts.
        return a == b || a.consistCache().contains(b.car().subLevelId())
                || b.consistCache().contains(a.car().subLevelId());
    }

    /** The train itself and its ghost consist members. */
    private static List<SableTrain> membersOf(SableTrain train) {
        List<SableTrain> members = new ArrayList<>();
        members.add(train);
        for (UUID id : train.consistCache()) {
            SableTrain member = SableTrainRegistry.bySubLevel(id);
            if (member != null && member != train && member.isGhost()) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Rebuilds the per-tick caches when the server tick advances. Footprints are only built
     * while at least one ghost exists.
     */
    private static void refresh(MinecraftServer server) {
        int tick = server.getTickCount();
        // A new server instance rebuilds even at the same tick count.
        if (tick == footprintTick && server == footprintServer) {
            return;
        }
        footprintTick = tick;
        footprintServer = server;
        FOOTPRINT.clear();
        BUDGET.clear();
        VERDICT.clear();
        WHO_BLOCKS.clear();
        WHO_BLOCKS_POS.clear();
        ghostCount = 0;
        for (SableTrain train : SableTrainRegistry.all()) {
            if (train.isGhost()) {
                ghostCount++;
            }
        }
        if (ghostCount == 0) {
            return;
        }
        for (SableTrain train : SableTrainRegistry.all()) {
            // Every train gets a footprint, loaded ones included, so ghosts see them. Trains
            // without one are left out.
            Footprint footprint = Footprint.of(train);
            if (footprint != null) {
                FOOTPRINT.put(train.id(), footprint);
            }
        }
    }

    private static MinecraftServer serverOf(SableTrain train) {
        return train.level() == null || train.car() == null || train.car().subLevelId() == null
                ? null : train.level().getServer();
    }

    /** Emergency deceleration used for the hard speed ceiling. */
    private static double emergencyBrake() {
        // A fixed value, not scaled by the propulsion brake limit.
        return 0.15000000000000002;
    }

    /**
     * The braking rate used for spacing stops: the service brake limit scaled into per-tick
     * units and reduced by {@link #LOADED_BRAKE_MARGIN}.
     */
    private static double loadedBrake() {
        return TrainPropulsion.brakeDecelLimit()
                * 0.0025000000000000005
                * LOADED_BRAKE_MARGIN;
    }

    /**
     * Rate-limited trace per train; "gate open" is always written.
     */
    private static void trace(SableTrain train,
                              long now,
                              String event,
                              String note) {
        Long previous = TRACE_CONTEXT.get(train.id());
        // "gate open" skips the rate limit so a release is always logged, and it still resets the
        // timer.
        if (previous != null && now - previous < TRACE_PERIOD_TICKS && !event.equals("gate open")) {
            return;
        }
        TRACE_CONTEXT.put(train.id(), now);
        LoconauticsConstants.LOGGER.info("[ghostcol] {} {} {}",
                LogFormat.shortId(train.id()),
                event,
                note);
    }
}
