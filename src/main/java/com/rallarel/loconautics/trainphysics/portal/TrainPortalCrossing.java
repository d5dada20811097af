package com.rallarel.loconautics.trainphysics.portal;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.sable.SableTeleportation;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.teleport.TrainTeleporter;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

/**
 * Cross-dimension train travel. A train is a chain of one body per car, and
 * the whole chain crosses a portal together in one handover.
 *
 * <ol>
 *   <li>while a car stands in a portal plane, its bodies get twins on the
 *       other side ({@link #straddle});</li>
 *   <li>once more than half of the chain is past the plane and every far
 *       side is ready, the chain is handed over at once ({@link #handOver}).</li>
 * </ol>
 *
 * Each car remembers the portal it is straddling ({@link Straddle#frame}).
 */
public final class TrainPortalCrossing {
    /** How far past the plane a car's body must be to count as past it. */
    private static final double HANDOVER_DEPTH = 0.25;
    /** How far behind the plane a body's farthest corner must be to count as clear of it. */
    private static final double CLEAR_MARGIN = 1.0;
    /** Ticks to wait before retrying after a failed handover. */
    private static final long RETRY_TICKS = 40L;
    /**
     * Ticks a car must stay clear behind the plane, continuously, before its
     * straddle ends.
     */
    private static final int CLEAR_HOLD = 20;
    /** Per car, the game time until which post-handover traces are logged. */
    private static final Map<UUID, Long> TRACE_AFTER_HANDOVER_UNTIL = new HashMap<>();

    /** One car caught in a portal plane. */
    private static final class Straddle {
        /** The portal the car is straddling. */
        PortalFrame frame;
        /**
         * Consecutive ticks the car has spent clear behind the plane with no rail point far. Any
         * other tick sets it back to 0.
         */
        int clearTicks;
        /** Whether the far chunks were held and the twins synced on the last tick. */
        boolean ready;

        Straddle(PortalFrame frame) {
            this.frame = frame;
        }
    }

    /** The cars that cross together, shared by every car of the chain for one tick. */
    private static final class Crossing {
        /**
         * Members in chain order. This may be the immutable one-train list from chain().
         */
        final List<SableTrain> cars;
        /**
         * Game time this crossing was built. A crossing from an earlier tick is rebuilt on its
         * first use.
         */
        final long builtAt;
        /**
         * Game time of the last handover decision. -1 means none yet, so the first ready tick
         * always decides.
         */
        long decidedAt = -1L;
        /** Game time before which a handover of these cars is not tried again. */
        long retryAt;

        Crossing(List<SableTrain> cars, long builtAt, long retryAt) {
            this.cars = cars;
            this.builtAt = builtAt;
            this.retryAt = retryAt;
        }
    }

    /**
     * Keyed by the car's sub-level id. An entry is created only once tick finds a frame and a
     * measurable body, and end removes it.
     */
    private static final Map<UUID, Straddle> CARS = new HashMap<>();
    /** Who is crossing with whom, this tick (see {@link #crossingOf}). */
    private static final Map<UUID, Crossing> CROSSING_OF = new HashMap<>();

    /** A refused handover waits this long before it is tried again. */
    private static final long REFUSAL_RETRY_TICKS = 20L;

    /**
     * Any event listed in clears ends the car's straddle without clearing its rails.
     */
    public static final CartStateStore STORE = new CartStateStore() {
        @Override
        public void forget(SableTrain train, UUID subId, CartEvent event) {
            if (clears(event)) {
                end(train, false);
            }
        }

        @Override
        public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs) {
            // Entries are keyed by sub-level id, so only the live sub set is used here.
            CARS.keySet().retainAll(liveSubs);
            CROSSING_OF.keySet().retainAll(liveSubs);
            TRACE_AFTER_HANDOVER_UNTIL.keySet().retainAll(liveSubs);
        }

        @Override
        public String describe(UUID trainId, UUID subId) {
            Straddle st = CARS.get(subId);
            Crossing crossing = CROSSING_OF.get(subId);
            if (st == null && crossing == null) {
                // An empty string means the car has no crossing state to report.
                return "";
            }
            String out = (st == null ? "in a crossing chain" :
                "straddling " + st.frame.nearDim().location() + " to " + st.frame.farDim().location()
                    + " ready=" + st.ready + " clear=" + st.clearTicks);
            if (crossing != null) {
                out += " chain=" + crossing.cars.size() + " retryAt=" + crossing.retryAt;
            }
            return out;
        }

        @Override
        public boolean clears(CartEvent event) {
            return event == CartEvent.REMOVED || event == CartEvent.RELOCATED
                || event == CartEvent.TELEPORTED || event == CartEvent.REERAILED
                || event == CartEvent.EMBODIED || event == CartEvent.GHOSTED;
        }
    };

    private TrainPortalCrossing() {}

    /** Cars whose bodies stand in a portal plane right now. */
    public static Set<UUID> entering() {
        // A snapshot: it does not follow later changes to the straddle map and cannot be modified.
        return Set.copyOf(CARS.keySet());
    }

    /** Whether this car's body is in flight between levels. */
    public static boolean isCrossing(UUID subLevelId) {
        return SableTeleportation.isInFlight(subLevelId);
    }

    /** The plane a car is straddling, or null. */
    public static PortalFrame straddle(UUID carSubLevelId) {
        Straddle s = CARS.get(carSubLevelId);
        return s == null ? null : s.frame;
    }

    /** One tick, one train. */
    public static void tick(SableTrain train) {
        SableTrain.Car car = train.car();
        if (car == null) {
            return;
        }

        // Runs before the frame check, so post-handover traces keep coming after the straddle
        // ends.
        traceAfterHandover(train, car);

        PortalFrame frame = frameOf(car, train);
        if (frame == null) {
            // No frame in this dimension for the car or its chain. The straddle is dropped, but
            // the rails keep their portals.
            end(train, false);
            return;
        }
        ServerLevel home = train.level();
        ServerSubLevel master = SubLevelData.resolve(home, car.subLevelId());
        // Neither the straddle nor the hold is touched here, so a body that is briefly not loaded
        // keeps its state.
        if (master == null) {
            // Body not loaded.
            return;
        }

        double[] zone = span(master, frame);
        // No measurable plot box: nothing changes and no straddle is created.
        if (zone == null) {
            return;
        }
        Straddle st = CARS.computeIfAbsent(car.subLevelId(), k -> new Straddle(frame));
        // The frame can change between ticks, for example when the rails are re-unified or a chain
        // frame is taken, so the stored frame is always refreshed.
        st.frame = frame;

        // Count the ticks the car stays wholly behind the plane with no rail point far.
        if (TrainRailAdvance.anyPointFar(car) || !(zone[1] <= -CLEAR_MARGIN)) {
            // The test is written as !(top <= -CLEAR_MARGIN) so that a NaN depth also counts as
            // not clear. A top corner at depth -1.0 counts as clear, but one at -0.9 does not.
            st.clearTicks = 0;
        } else if (++st.clearTicks >= CLEAR_HOLD) {
            // Clear for long enough: the crossing is over.
            end(train, true);
            return;
        }

        PortalHold.hold(home, car.subLevelId());
        // Timed for the debug trace.
        long straddleStart = System.nanoTime();
        st.ready = straddle(train, car, master, frame);
        long straddleMicros = (System.nanoTime() - straddleStart) / 1000L;
        if (LoconauticsConfig.DEBUG
            && PortalTrace.dueAlways("longtrain" + car.subLevelId(), train.level().getGameTime(), 20L)) {
            LoconauticsConstants.TRACE.info("[longtrain] tick car={} chain={} straddling={} straddleMicros={} {}",
                PortalTrace.id(car.subLevelId()), chain(train).size(),
                CARS.size(), straddleMicros, PortalTwins.debugCounts());
        }
        if (LoconauticsConfig.DEBUG) {
            traceJam(train, car, master, frame);
        }
        if (!st.ready) {
            // Far side not ready yet: keep the entry and the twins alive and wait.
            PortalEntry.renew(car.subLevelId());
            PortalTwins.renew(car.subLevelId());
            return;
        }

        // From here on the decision is the train's, made once per tick.
        long now = train.level().getGameTime();
        // Every car of the chain gets the same Crossing object this tick, so decidedAt and retryAt
        // are shared by the whole chain.
        Crossing crossing = crossingOf(train, now);
        // Contacts are synced by every ready car on every tick, before the once-per-tick check.
        // The sync therefore runs even on ticks another car has already decided.
        PortalTwins.syncContacts(home.getServer(), ids(crossing.cars));
        if (crossing.decidedAt == now) {
            // Another car of this train already decided this tick.
            return;
        }
        crossing.decidedAt = now;
        handOver(train, crossing, frame);
    }

    /**
     * The frame this car's rails are unified onto, or else the one another car
     * of its chain is straddling.
     */
    private static PortalFrame frameOf(SableTrain.Car car, SableTrain train) {
        PortalFrame frame = unifyFrame(car, train);
        return frame != null ? frame : chainFrame(car, train);
    }

    /**
     * The frame this car is already straddling in this dimension, or the first
     * one a car of its chain straddles here that this car's body still reaches.
     */
    private static PortalFrame chainFrame(SableTrain.Car car, SableTrain train) {
        if (CARS.isEmpty()) {
            return null;
        }
        Straddle own = CARS.get(car.subLevelId());
        if (own != null && own.frame.nearDim().equals(train.level().dimension())) {
            return own.frame; // Already straddling it.
        }
        ServerSubLevel master = SubLevelData.resolve(train.level(), car.subLevelId());
        if (master == null) {
            return null;
        }
        for (SableTrain member : chain(train)) {
            Straddle other = CARS.get(member.car().subLevelId());
            if (other == null || !other.frame.nearDim().equals(train.level().dimension())) {
                continue; // That plane is not in this dimension.
            }
            // Another car's frame is taken only while some corner of this body is within
            // CLEAR_MARGIN of that plane.
            double[] span = span(master, other.frame);
            if (span != null && span[1] > -CLEAR_MARGIN) {
                return other.frame;
            }
        }
        return null;
    }

    /** The crossing this train's cars share this tick, rebuilt once per tick. */
    private static Crossing crossingOf(SableTrain train, long now) {
        // Looked up by this car's id. A crossing built this tick by any member is reused as it is.
        Crossing known = CROSSING_OF.get(train.car().subLevelId());
        if (known != null && known.builtAt == now) {
            return known;
        }
        List<SableTrain> cars = chain(train);
        // The latest backoff of any member carries over to the new crossing.
        long retryAt = 0L;
        for (SableTrain member : cars) {
            Crossing old = CROSSING_OF.get(member.car().subLevelId());
            if (old != null) {
                retryAt = Math.max(retryAt, old.retryAt);
            }
        }
        Crossing fresh = new Crossing(cars, now, retryAt);
        for (SableTrain member : cars) {
            // Every member, straddling or not, is pointed at the fresh crossing, which replaces
            // its older one.
            CROSSING_OF.put(member.car().subLevelId(), fresh);
        }
        return fresh;
    }

    private static List<UUID> ids(List<SableTrain> cars) {
        List<UUID> out = new ArrayList<>();
        for (SableTrain member : cars) {
            out.add(member.car().subLevelId());
        }
        return out;
    }

    /** Debug trace of a car in the plane: depth, speeds and the state of its rail points. */
    private static void traceJam(SableTrain train, SableTrain.Car car, ServerSubLevel master, PortalFrame frame) {
        long now = train.level().getGameTime();
        if (!PortalTrace.dueAlways("xjam" + car.subLevelId(), now, 2L)) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        Vector3d vel = container == null ? new Vector3d()
            : container.physicsSystem().getPipeline().getLinearVelocity(master, new Vector3d());
        StringBuilder rails = new StringBuilder();
        for (RailCarriage rail : rails(car)) {
            rails.append(rail.isFar(rail.leading()) ? 'F' : 'n')
                .append(rail.isFar(rail.trailing()) ? 'F' : 'n')
                .append(rail.reachedEnd() ? 'E' : '-').append(' ');
        }
        LoconauticsConstants.TRACE.info("[xjam] car={} tick={} depth={} trainV={} target={} bodyV={} derailed={} settle={} rails={}",
            PortalTrace.id(car.subLevelId()), now, PortalTrace.f(frame.depth(master.logicalPose().position())),
            PortalTrace.f(train.speed()), PortalTrace.f(train.targetSpeed()), PortalTrace.f(vel.length()),
            train.isDerailed(), train.isPoseSettling(), rails);
    }

    /**
     * Holds the far chunks, builds twins of this car's body and wheel plates and
     * a standby body, and syncs the portal entry.
     *
     * <p>Returns whether the far side is ready.
     */
    private static boolean straddle(SableTrain train, SableTrain.Car car, ServerSubLevel master, PortalFrame frame) {
        MinecraftServer server = train.level().getServer();

        ServerLevel farSide = server.getLevel(frame.farDim());
        Vector3d atTwin = frame.toFar(master.logicalPose().position());
        // Twins are built only when the far level exists and its chunks are held. Otherwise the
        // car is reported not ready.
        boolean farLoaded = farSide != null
            && PortalHold.holdFarChunks(farSide, atTwin.x, atTwin.y, atTwin.z);
        if (farLoaded) {
            List<UUID> homes = new ArrayList<>();
            List<UUID> twins = new ArrayList<>();
            List<UUID> standbyTwins = new ArrayList<>();
            homes.add(car.subLevelId());
            // A null twin is left out of the twin list but does not make the far side unready.
            ServerSubLevel twin = PortalTwins.ensure(master, frame, car.subLevelId());
            if (twin != null) {
                twins.add(twin.getUniqueId());
            }
            // Only the wheel plates that are actually loaded.
            for (UUID plateId : GhostWheelBodies.wheelBodiesOf(car.subLevelId())) {
                ServerSubLevel home = SubLevelData.resolve(train.level(), plateId);
                if (home == null) {
                    continue;
                }
                homes.add(plateId);
                ServerSubLevel plateTwin = PortalTwins.ensure(home, frame, car.subLevelId());
                if (plateTwin != null) {
                    twins.add(plateTwin.getUniqueId());
                }
            }
            // homes holds the body first, then the plates that are loaded.
            PortalTwins.retain(server, car.subLevelId(), homes);
            UUID standby = PortalTwins.ensureStandby(master, car.subLevelId());
            if (standby != null) {
                standbyTwins.add(standby);
            }
            PortalEntry.sync(train.level(), car.subLevelId(), frame, homes, standbyTwins, server.getLevel(frame.farDim()), twins);
            if (PortalTrace.due(car.subLevelId(), train.level().getGameTime(), 20L)) {
                double[] zone = span(master, frame);
                PortalTrace.log("straddle car={} {} to {} span={} to {} home={} plates={} twins={} standby={} twinOfCar={} anyPointFar={}",
                    PortalTrace.id(car.subLevelId()), frame.nearDim().location(), frame.farDim().location(),
                    zone == null ? "n/a" : PortalTrace.f(zone[0]),
                    zone == null ? "n/a" : PortalTrace.f(zone[1]),
                    homes.size(), homes.size() - 1, twins.size(), standbyTwins.size(),
                    twin != null, TrainRailAdvance.anyPointFar(car));
            }
            // Ready means only that the far chunks were held. A missing twin or standby body does
            // not change it.
            return true;
        }
        return false;
    }

    /** Rate-limited trace of why a handover did not happen, per car and kind of reason. */
    private static void traceNoHandover(SableTrain train, String kind, String why) {
        if (PortalTrace.dueAlways("issue286" + train.car().subLevelId() + kind, train.level().getGameTime(), 40L)) {
            LoconauticsConstants.TRACE.info("[issue286] car={} dim={} speed={} physics={} {}",
                PortalTrace.id(train.car().subLevelId()), train.level().dimension().location(),
                PortalTrace.f(train.speed()), train.isPhysics(), why);
        }
    }

    private static void handOver(SableTrain train, Crossing crossing, PortalFrame frame) {
        List<SableTrain> chain = crossing.cars;
        List<SableTrain> past = new ArrayList<>();
        // Riders to credit with the portal advancement if the train gets through.
        List<ServerPlayer> travellers = new ArrayList<>();
        for (SableTrain member : chain) {
            // Only bodies on this side count.
            ServerSubLevel body = member.level() == train.level()
                ? SubLevelData.resolve(member.level(), member.car().subLevelId()) : null;
            // One missing body stops the whole handover for this tick. chain() already limits
            // members to this level.
            if (body == null) {
                traceNoHandover(train, "nobody", "no live body for car "
                    + PortalTrace.id(member.car().subLevelId()) + " on this side");
                return;
            }
            // Riders are gathered before the handover, while the bodies are still on this side.
            travellers.addAll(TrainAdvancements.riders(body));
            // Depth is taken at the body's pose position, not at its corners, and must exceed
            // HANDOVER_DEPTH.
            if (frame.depth(body.logicalPose().position()) > HANDOVER_DEPTH) {
                past.add(member);
            }
        }
        // More than half must be past: 2 of 4 waits and 3 of 4 goes. A lone car must itself be
        // past.
        long now = train.level().getGameTime();
        // More than half of the cars must be past the plane.
        if (past.size() * 2 <= chain.size()) {
            traceNoHandover(train, "past", "waiting, only " + past.size() + " of " + chain.size() + " cars are past the plane");
            return;
        }
        // The backoff is shared by the whole chain.
        long retryAt = crossing.retryAt;
        // A refusal pushes the backoff 20 ticks ahead, and a failed handover pushes it 40.
        if (now < retryAt) {
            traceNoHandover(train, "backoff", "backing off after a failed handover for " + (retryAt - now) + " more ticks");
            return;
        }
        // Every straddling car of the chain must have its far side ready.
        for (SableTrain member : chain) {
            Straddle st = CARS.get(member.car().subLevelId());
            // Cars with no straddle entry do not block. Only a straddling car whose far side was
            // not ready on its last tick does.
            if (st != null && !st.ready) {
                traceNoHandover(train, "chunks", "waiting on the far chunks of car "
                    + PortalTrace.id(member.car().subLevelId()));
                return;
            }
        }
        // Refusal is checked only after the depth, backoff and readiness gates have passed.
        String refusal = TrainTeleporter.handOverRefusal(chain);
        if (refusal != null) {
            traceNoHandover(train, "refused", "refused: " + refusal);
            if (PortalTrace.dueAlways("teleportfix" + train.car().subLevelId(), now, 20L)) {
                ServerSubLevel at = SubLevelData.resolve(train.level(), train.car().subLevelId());
                LoconauticsConstants.TRACE.warn("[teleportfix] refused car={} why={} speed={} target={} depth={} derailed={}",
                    PortalTrace.id(train.car().subLevelId()), refusal,
                    PortalTrace.f(train.speed()), PortalTrace.f(train.targetSpeed()),
                    at == null ? "n/a" : PortalTrace.f(frame.depth(at.logicalPose().position())),
                    train.isDerailed());
            }
            if (PortalTrace.due("refusal" + train.car().subLevelId(), now, 20L)) {
                PortalTrace.log("handover refused car={} why={}", PortalTrace.id(train.car().subLevelId()), refusal);
            }
            crossing.retryAt = now + REFUSAL_RETRY_TICKS;
            return;
        }
        // Wait until no car of the chain has a standby body pending.
        MinecraftServer server = train.level().getServer();
        boolean standbyPending = false;
        for (SableTrain member : chain) {
            UUID id = member.car().subLevelId();
            // Every member is checked, because |= does not short-circuit.
            standbyPending |= PortalTwins.standbyPending(id);
        }
        if (standbyPending) {
            traceNoHandover(train, "standby", "waiting on a twin standby body");
            if (PortalTrace.due("waiting" + train.car().subLevelId(), now, 5L)) {
                PortalTrace.log("handover waiting on standby car={}", PortalTrace.id(train.car().subLevelId()));
            }
            return;
        }
        // Twins are softened and chunk holds released for every car before the handover call. A
        // failed handover does not restore them here; the next tick takes the holds again.
        for (SableTrain member : chain) {
            UUID id = member.car().subLevelId();
            PortalTwins.softenTwin(server, id);
            PortalHold.release(server, id);
        }
        traceHandoverChain(chain, frame, past);
        long handStarted = System.nanoTime();
        TrainTeleporter.Result result = TrainTeleporter.handOver(chain, frame, fromPose -> {});
        long handMs = (System.nanoTime() - handStarted) / 1_000_000L;
        if (handMs >= 40L) {
            LoconauticsConstants.LOGGER.warn("[portal] slow handover of {} took {}ms",
                PortalTrace.id(train.car().subLevelId()), handMs);
        }
        PortalTrace.log("handover result car={} ok={} moved={}", PortalTrace.id(train.car().subLevelId()), result.ok(), result.moved());
        LoconauticsConstants.TRACE.info("[longtrain] handover car={} chain={} past={} ok={} moved={} ms={} {}",
            PortalTrace.id(train.car().subLevelId()), chain.size(), past.size(), result.ok(),
            result.moved(), handMs, PortalTwins.debugCounts());
        if (!result.ok()) {
            LoconauticsConstants.LOGGER.warn("[issue286] [issue281] handover failed car={} chain={} moved={} why={}",
                PortalTrace.id(train.car().subLevelId()), chain.size(), result.moved(), result.failure());
            // The chain keeps its straddles and twins and tries again after RETRY_TICKS.
            crossing.retryAt = now + RETRY_TICKS;
            return;
        }
        // The cars now stand on the far side of the plane.
        PortalFrame turned = frame.inverted();
        // Keep tracing these cars for a while after the handover.
        for (SableTrain member : chain) {
            // Traces run for 100 ticks after the handover. traceAfterHandover drops the entry once that
            // time has passed.
            TRACE_AFTER_HANDOVER_UNTIL.put(member.car().subLevelId(), now + 100L);
        }
        for (SableTrain member : chain) {
            UUID id = member.car().subLevelId();
            PortalEntry.clear(id, PortalTwins.handedOver(server, id, turned));
            // A landed car now straddles the inverted frame.
            Straddle landed = CARS.get(id);
            if (landed != null) {
                landed.frame = turned;
                // The clear count restarts, so the car must stay clear for CLEAR_HOLD fresh ticks
                // before its straddle ends.
                landed.clearTicks = 0;
            }
        }
        // A successful handover lifts any backoff for the chain.
        crossing.retryAt = 0L;
        TrainAdvancements.portal(travellers);
        LoconauticsConstants.TRACE.info("[portal] handed {} car(s) from {} to {}",
            result.moved(), frame.nearDim().location(), frame.farDim().location());
    }

    private static void traceHandoverChain(List<SableTrain> chain, PortalFrame frame, List<SableTrain> past) {
        StringBuilder out = new StringBuilder();
        for (SableTrain member : chain) {
            ServerSubLevel at = SubLevelData.resolve(member.level(), member.car().subLevelId());
            out.append(PortalTrace.id(member.car().subLevelId()))
                .append(" depth=").append(at == null ? "none"
                    : PortalTrace.f(frame.depth(at.logicalPose().position())))
                .append(" past=").append(past.contains(member))
                .append(" far=").append(TrainRailAdvance.anyPointFar(member.car()))
                .append(" physics=").append(member.isPhysics())
                .append(" derailed=").append(member.isDerailed())
                .append(" speed=").append(PortalTrace.f(member.speed())).append(" | ");
        }
        LoconauticsConstants.TRACE.info("[issue278] handover chain={} past={} cars: {}",
            chain.size(), past.size(), out);
    }

    private static void traceAfterHandover(SableTrain train, SableTrain.Car car) {
        Long until = TRACE_AFTER_HANDOVER_UNTIL.get(car.subLevelId());
        if (until == null) {
            return;
        }
        long now = train.level().getGameTime();
        if (now > until) {
            TRACE_AFTER_HANDOVER_UNTIL.remove(car.subLevelId());
            return;
        }
        if (!PortalTrace.dueAlways("issue278" + car.subLevelId(), now, 10L)) {
            return;
        }
        ServerSubLevel master = SubLevelData.resolve(train.level(), car.subLevelId());
        // The first frame any of this car's rails holds.
        PortalFrame own = rails(car).stream().map(RailCarriage::portal)
            .filter(p -> p != null).findFirst().orElse(null);
        StringBuilder rails = new StringBuilder();
        for (RailCarriage rail : rails(car)) {
            rails.append(rail.isFar(rail.leading()) ? 'F' : 'n')
                .append(rail.isFar(rail.trailing()) ? 'F' : 'n')
                .append(rail.reachedEnd() ? 'E' : '-').append(' ');
        }
        LoconauticsConstants.TRACE.info("[issue278] after car={} level={} body={} depthInOwnFrame={} frame={} rails={} derailed={} physics={} settle={} speed={} partners={}",
            PortalTrace.id(car.subLevelId()), train.level().dimension().location(),
            master != null,
            master == null || own == null ? "n/a" : PortalTrace.f(own.depth(master.logicalPose().position())),
            own != null, rails, train.isDerailed(), train.isPhysics(), train.isPoseSettling(),
            PortalTrace.f(train.speed()), chain(train).size());
    }

    /** A frame the car will pass through but is not standing in yet. */
    private static PortalFrame lookAhead(SableTrain.Car car, SableTrain train) {
        ServerSubLevel master = SubLevelData.resolve(train.level(), car.subLevelId());
        BoundingBox3ic box = master == null ? null : master.getPlot().getBoundingBox();
        // With no carriage rail or no measurable box, there is nothing to look ahead with.
        if (car.carriage() == null || box == null || box.volume() <= 0) {
            return null;
        }
        // Look as far ahead as the car's horizontal extent plus the clear margin.
        double reach = Math.max(box.maxX() - box.minX(), box.maxZ() - box.minZ()) + CLEAR_MARGIN;
        PortalFrame ahead = car.carriage().portalWithin(reach);
        // Not something to start climbing from behind the plane.
        double[] zone = ahead == null ? null : span(master, ahead);
        // This is the same clear test as in tick, so a car already clear behind a frame is never
        // given that frame.
        return zone != null && !(zone[1] <= -CLEAR_MARGIN) ? ahead : null;
    }

    /**
     * Settle every rail on this car onto one frame: the first one its rails hold
     * in this dimension, or else the one just ahead of it.
     */
    private static PortalFrame unifyFrame(SableTrain.Car car, SableTrain train) {
        // Only frames whose near side is this dimension count. A rail holding another dimension's
        // frame is skipped here and then overwritten below.
        PortalFrame frame = rails(car).stream().map(RailCarriage::portal)
            .filter(f -> f != null && f.nearDim().equals(train.level().dimension()))
            .findFirst().orElse(null);
        if (frame == null) {
            frame = lookAhead(car, train);
        }
        if (frame == null) {
            return null;
        }
        for (RailCarriage rail : rails(car)) {
            // Frames are compared by identity, so an equal but distinct frame object is also
            // replaced.
            if (rail.portal() != frame) {
                rail.setPortal(frame);
            }
        }
        return frame;
    }

    /** Ends this car's crossing and clears the portal from its rails. */
    public static void cancel(SableTrain train) {
        // Unlike the frame-loss path in tick, this also clears the portal from the rails.
        end(train, true);
    }

    private static void end(SableTrain train, boolean clearRails) {
        SableTrain.Car car = train.car();
        if (car == null) {
            return;
        }
        UUID id = car.subLevelId();
        if (clearRails) {
            for (RailCarriage rail : rails(car)) {
                rail.clearPortal();
            }
        }
        // Only this car's crossing entry is removed. Other members keep theirs until the crossing
        // is rebuilt.
        CROSSING_OF.remove(id);
        if (CARS.remove(id) != null) {
            PortalTrace.log("end straddle car={} clearRails={}", PortalTrace.id(id), clearRails);
        }
        MinecraftServer endServer = train.level().getServer();
        // Twins, entry and holds are torn down even when no straddle entry existed.
        PortalTwins.endStraddle(endServer, id);
        PortalEntry.clear(id);
        PortalHold.release(endServer, id);
    }

    /**
     * Resets every piece of crossing state across the whole server.
     */
    public static void clearAll(MinecraftServer server) {
        PortalTwins.dropAll(server);
        PortalTwins.clearAll();
        PortalHold.releaseAll(server);
        PortalEntry.clearAll();
        PortalColliders.clearAll();
        PortalTrace.clearAll();
        CARS.clear();
        CROSSING_OF.clear();
        TRACE_AFTER_HANDOVER_UNTIL.clear();
    }

    private static List<RailCarriage> rails(SableTrain.Car car) {
        List<RailCarriage> out = new ArrayList<>();
        if (car.carriage() != null) {
            out.add(car.carriage());
        }
        for (SableTrain.Bogey bogey : car.bogeys()) {
            if (bogey.rail() != null) {
                out.add(bogey.rail());
            }
        }
        return out;
    }

    /**
     * Cars moving as one this tick, in chain order, limited to live cars on this
     * train's level; just this train when none are found.
     */
    private static List<SableTrain> chain(SableTrain train) {
        List<SableTrain> out = new ArrayList<>();
        for (UUID id : TrainConsist.orderedChainThisTick(train.level(), train.car().subLevelId())) {
            SableTrain member = SableTrainRegistry.bySubLevel(id);
            if (member != null && member.level() == train.level() && member.car() != null) {
                out.add(member);
            }
        }
        // Never empty: a train with no chain members on its level is its own one-car chain.
        return out.isEmpty() ? List.of(train) : out;
    }

    /** [lowest corner depth, highest corner depth] of the plot cuboid, or null. */
    private static double[] span(ServerSubLevel sub, PortalFrame frame) {
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        if (box == null || box.volume() <= 0) {
            return null;
        }
        Pose3dc pose = sub.logicalPose();
        double minDepth = Double.MAX_VALUE;
        double maxDepth = -Double.MAX_VALUE;
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            // Box coordinates are block positions with an inclusive max, so the far corner is max
            // + 1. For example, minX 0 and maxX 3 span x from 0 to 4. Bits 0, 1 and 2 of i pick
            // min or max on x, y and z.
            corner.set((i & 1) == 0 ? box.minX() : box.maxX() + 1.0,
                (i & 2) == 0 ? box.minY() : box.maxY() + 1.0,
                (i & 4) == 0 ? box.minZ() : box.maxZ() + 1.0);
            // Corners are moved into world space by the logical pose before their depth is taken.
            pose.transformPosition(corner);
            double depth = frame.depth(corner);
            minDepth = Math.min(minDepth, depth);
            maxDepth = Math.max(maxDepth, depth);
        }
        // Index 1 is the highest corner depth. The body counts as clear when that value is at or
        // below -CLEAR_MARGIN.
        return new double[]{minDepth, maxDepth};
    }

}
