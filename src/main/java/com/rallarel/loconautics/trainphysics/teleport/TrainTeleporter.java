package com.rallarel.loconautics.trainphysics.teleport;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SableTeleportation;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.portal.PortalFrame;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.PlacementClearance;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Moves a whole train, every car of its chain, to another place or level.
 *
 * <p>Every car is given its own plot on the far side before anything moves.
 * A car can land in one of three ways: dropped free and derailed, seated onto
 * rails, or handed over through a portal with its velocity carried along.
 *
 * <p>If one car fails to move, the cars that already went are sent back home.
 */
public final class TrainTeleporter {
    private TrainTeleporter() {}

    /**
     * What happened. {@code failure} is null on success; {@code moved} counts the
     * cars that ended up at the destination.
     */
    public record Result(@Nullable String failure, int moved, List<SableTrain> cars) {
        public boolean ok() {
            return failure == null;
        }
        public @Nullable String failure() {
            return failure;
        }
    }

    /*
     * Where one car ends up. On rail the seat holds the carriage and bogey
     * placement, and railTravelSign is the sign its speed keeps.
     */
    private record Landing(SableTrain train, ServerSubLevel sub, Vector3d origin,
                           Quaterniond orient, @Nullable SableTrainSpawner.SeatPose seat,
                           double railTravelSign) {
        public @Nullable SableTrainSpawner.SeatPose seat() {
            return seat;
        }
    }

    /*
     * Where a car stood before it left, so a failed move can put it back.
     * The slot is the plot it held before the move.
     */
    private record Home(ServerLevel level, Vector3d position, Quaterniond orient,
                        @Nullable SableTeleportation.PlotSlot slot, Map<BlockPos, UUID> drivers,
                        @Nullable Vector3d carriedVelocity) {
        public @Nullable SableTeleportation.PlotSlot slot() {
            return slot;
        }
        public @Nullable Vector3d carriedVelocity() {
            return carriedVelocity;
        }
    }

    /*
     * How the cars land. RAIL seats every car on track, FREE drops them stopped
     * and derailed, HANDOVER carries them through a portal with their velocity.
     */
    private enum Mode {
        RAIL,
        FREE,
        HANDOVER
    }

    /**
     * Shift for cars rebuilt where they stood; their block positions do not move, so drivers are
     * looked up at the same positions.
     */
    private static final TeleportStrands.Shift NO_SHIFT = new TeleportStrands.Shift(0, 0);

    /** No rails. Drops the train at a position with a yaw, where it lands derailed. */
    public static Result teleport(SableTrain train, ServerLevel destLevel, Vec3 position,
                                  double yawDeg, Consumer<String> trace) {
        // A chain that cannot be found is treated as this train alone, so a solo car takes the
        // same path.
        List<SableTrain> cars = chain(train);
        String refusal = refuse(cars);
        if (refusal != null) {
            return new Result(refusal, 0, cars);
        }
        // Null means some car has no resolvable body; nothing has been touched yet.
        List<Landing> plan = freeDropPlan(cars, position, yawDeg);
        if (plan == null) {
            return new Result("one of the cars has no live body", 0, cars);
        }
        return run(plan, destLevel, Mode.FREE, trace);
    }

    /**
     * Onto the rails at a spot the caller has already resolved to a graph
     * location, every car facing {@code look}.
     */
    public static Result teleportToRail(SableTrain train, ServerLevel destLevel,
                                        TrackGraphLocation loc, Vec3 upNormal,
                                        Vec3 look, Consumer<String> trace) {
        // Passing look as facing makes every car face look, even one whose speed is negative.
        return teleportToRail(train, destLevel, loc, upNormal, look, look, trace);
    }

    /**
     * Onto the rails at an already resolved graph location. {@code facing}, when
     * given, is the way every car faces; when null each car faces {@code look},
     * or its reverse if the car was moving backwards.
     */
    public static Result teleportToRail(SableTrain train, ServerLevel destLevel,
                                        TrackGraphLocation loc, Vec3 upNormal,
                                        Vec3 look, @Nullable Vec3 facing,
                                        Consumer<String> trace) {
        List<SableTrain> cars = chain(train);
        String refusal = refuse(cars);
        if (refusal != null) {
            return new Result(refusal, 0, cars);
        }
        // One spot per car, in chain order; cars.get(i) is seated at spots.get(i).
        List<TrackGraphLocation> spots = SableTrainSpawner.chainSpots(cars, loc, upNormal, look);
        if (spots == null) {
            return new Result("not enough track past there for the whole train", 0, cars);
        }
        // Checked before any plan is built, so a blocked track leaves every car untouched.
        if (PlacementClearance.blocker(destLevel, cars, spots, upNormal) != null) {
            return new Result("another train is on the track there", 0, cars);
        }
        List<Landing> plan = new ArrayList<>();
        for (int i = 0; i < cars.size(); i++) {
            SableTrain car = cars.get(i);
            ServerSubLevel sub = SubLevelData.resolve(car.level(), car.car().subLevelId());
            if (sub == null) {
                return new Result("car " + shortId(car) + " has no live body", 0, cars);
            }
            // A car facing against look keeps travelling the way it faces.
            Vec3 carFacing = facing != null
                    ? facing
                    : (car.speed() < 0 ? look.reverse() : look);
            // Each car resolves its seat in its own current level, before it is bound to
            // destLevel.
            SableTrainSpawner.SeatPose seat = SableTrainSpawner.seatPoseAt(car.level(), car,
                    spots.get(i), upNormal, carFacing, false);
            if (seat == null || seat.origin() == null) {
                return new Result("car " + shortId(car) + " has no usable rail pose there", 0, cars);
            }
            // railTravelSign is -1 when the car faces against look. With facing null and speed -4,
            // carFacing is look reversed and arrive gives abs(-4) * -1 = -4. With facing equal to
            // look the same car gets +4.
            plan.add(new Landing(car, sub, seat.origin(), seat.orient(), seat,
                    carFacing.dot(look) < 0 ? -1.0 : 1.0));
        }
        return run(plan, destLevel, Mode.RAIL, trace);
    }

    /** Why a portal hand over of these cars would be refused, or null if it would not. */
    public static @Nullable String handOverRefusal(List<SableTrain> cars) {
        return refuse(cars);
    }

    /**
     * Through a portal, a whole chain at once. Every car keeps its pose, carried
     * into the far frame, and the cars that arrive get the inverted frame as
     * their portal.
     */
    public static Result handOver(List<SableTrain> cars, PortalFrame frame, Consumer<String> trace) {
        // The list must hold at least one car. The first car's level is the side every other car
        // must share.
        SableTrain lead = cars.get(0);
        String refusal = refuse(cars);
        if (refusal != null) {
            return new Result(refusal, 0, cars);
        }
        ServerLevel destLevel = lead.level().getServer().getLevel(frame.farDim());
        if (destLevel == null) {
            return new Result("no level loaded for " + frame.farDim().location(), 0, cars);
        }
        List<Landing> plan = new ArrayList<>();
        for (SableTrain car : cars) {
            ServerSubLevel sub = SubLevelData.resolve(car.level(), car.car().subLevelId());
            if (sub == null || car.level() != lead.level()) {
                return new Result("car " + shortId(car) + " has no live body on this side", 0, cars);
            }
            // Both position and orientation go through the frame, so the chain's layout is kept on
            // the far side.
            plan.add(new Landing(car, sub,
                    frame.toFar(sub.logicalPose().position()),
                    frame.orientToFar(sub.logicalPose().orientation()), null, 1.0));
        }
        Result result = run(plan, destLevel, Mode.HANDOVER, trace);
        // On the arrival side the portal faces the other way.
        PortalFrame turned = frame.inverted();
        // result.cars() lists every car in the plan. Only those now in destLevel get the turned
        // frame, including any that could not be sent back after a failed move.
        for (SableTrain car : result.cars()) {
            if (car.level() == destLevel) {
                for (RailCarriage rail : rails(car)) {
                    rail.setPortal(turned);
                }
            }
        }
        return result;
    }

    /** The carriage and bogey rails of a car. */
    private static List<RailCarriage> rails(SableTrain train) {
        List<RailCarriage> rails = new ArrayList<>();
        if (train.car().carriage() != null) {
            rails.add(train.car().carriage());
        }
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            if (bogey.rail() != null) {
                rails.add(bogey.rail());
            }
        }
        return rails;
    }

    /** Solo is a chain of one, which is the same code path. */
    private static List<SableTrain> chain(SableTrain train) {
        List<SableTrain> cars = SableTrainSpawner.chainCars(train.level(), train.car().subLevelId());
        return cars.isEmpty() ? List.of(train) : cars;
    }

    /** Why this train cannot go, or null if it can. */
    private static @Nullable String refuse(List<SableTrain> cars) {
        // Every id is collected before any neighbour is checked, so a mate later in the list still
        // counts as part of the chain.
        Set<UUID> inChain = new HashSet<>();
        for (SableTrain car : cars) {
            if (car.car() != null && car.car().subLevelId() != null) {
                inChain.add(car.car().subLevelId());
            }
            // Every car is compared with the first car, so one level check per car covers the
            // whole chain.
            if (car.level() != cars.get(0).level()) {
                return "car " + shortId(car) + " is not in the same level as the rest of the train";
            }
        }
        for (SableTrain car : cars) {
            if (car.car() == null || car.car().subLevelId() == null) {
                return "a car in the chain has no body";
            }
            if (car.isPhysics()) {
                return "car " + shortId(car) + " is a free physics body, not a pinned one";
            }
            if (SableTeleportation.isInFlight(car.car().subLevelId())) {
                return "car " + shortId(car) + " is already mid teleport";
            }
            // Every coupled neighbour has to be part of the chain that moves.
            for (UUID mate : TrainConsist.neighbours(car.level(), car.car().subLevelId())) {
                if (inChain.contains(mate)) {
                    continue;
                }
                // A neighbour that is not loaded refuses the move, because it cannot be decoupled
                // or carried along.
                if (SubLevelData.resolve(car.level(), mate) == null) {
                    return "car " + shortId(car) + " is coupled to a car that is not loaded";
                }
                // A loaded neighbour outside the chain only refuses the move if it is a registered
                // train; any other coupled body may stay behind.
                if (SableTrainRegistry.bySubLevel(mate) != null) {
                    return "car " + shortId(car) + " is coupled to a car that is not moving with it";
                }
            }
        }
        return null;
    }

    /**
     * Keeps each car's offset from the lead car, turned around the lead to the
     * new yaw, and sets the lead down at the given position.
     */
    private static @Nullable List<Landing> freeDropPlan(List<SableTrain> cars, Vec3 position,
                                                        double yawDeg) {
        List<ServerSubLevel> subs = new ArrayList<>();
        for (SableTrain car : cars) {
            ServerSubLevel sub = SubLevelData.resolve(car.level(), car.car().subLevelId());
            if (sub == null) {
                return null;
            }
            subs.add(sub);
        }
        ServerSubLevel lead = subs.get(0);
        // The target orientation is a pure yaw about Y. Any pitch or roll the lead had is removed
        // by turn below.
        Quaterniond target = new Quaterniond().rotateY(Math.toRadians(yawDeg));
        Quaterniondc leadOrient = lead.logicalPose().orientation();
        // turn = target * leadOrient^-1 takes the lead's current orientation exactly to target,
        // and every other car is turned by the same rotation.
        Quaterniond turn = new Quaterniond(target).mul(new Quaterniond(leadOrient).invert());
        Vector3d leadOrigin = new Vector3d(lead.logicalPose().position());
        // Only the lead's origin is raised by baseOffsetY. The other cars keep their height
        // offsets from the lead, turned by turn.
        Vector3d landing = new Vector3d(position.x, position.y
                + com.rallarel.loconautics.common.sable.SableTeleportation.baseOffsetY(lead), position.z);
        List<Landing> plan = new ArrayList<>();
        for (int i = 0; i < cars.size(); i++) {
            ServerSubLevel sub = subs.get(i);
            // The lead's own offset is zero, so it lands exactly at landing. Example: lead at
            // identity, yawDeg 90, a car offset (0, 0, 10) from the lead becomes (10, 0, 0).
            Vector3d offset = new Vector3d(sub.logicalPose().position()).sub(leadOrigin);
            turn.transform(offset);
            Vector3d origin = new Vector3d(landing).add(offset);
            // turn is applied before each car's own orientation, so relative angles between cars
            // stay as they were.
            Quaterniond orient = new Quaterniond(turn).mul(new Quaterniond(sub.logicalPose().orientation()));
            plan.add(new Landing(cars.get(i), sub, origin, orient, null, 1.0));
        }
        return plan;
    }

    private static Result run(List<Landing> plan, ServerLevel destLevel, Mode mode,
                              Consumer<String> trace) {
        SubLevelSplitWatcher.ensureObserver(destLevel);
        /*
         * Every car into its own plot, decided before anything moves. Each slot is
         * reserved as it is given out, so two cars never get the same one. If a
         * car cannot be given a plot, nothing moves.
         */
        Map<UUID, SableTeleportation.PlotSlot> seats = new HashMap<>();
        Set<SableTeleportation.PlotSlot> claimed = new HashSet<>();
        for (Landing landing : plan) {
            // A car already in destLevel gets no plot. Its seats entry stays absent, and preflight
            // and teleport receive null for it.
            if (landing.sub().getLevel() == destLevel) {
                continue;
            }
            // The plot a car held is tried first, so a car keeps its plot when that plot is free
            // on the far side.
            SableTeleportation.PlotSlot slot = SableTeleportation.plotSlot(landing.sub());
            if (slot == null) {
                return new Result("car " + shortId(landing.train()) + " has no plot slot", 0, cars(plan));
            }
            // If the slot is taken by an earlier car in this plan or occupied in destLevel, the
            // first free slot not in claimed is used.
            if (claimed.contains(slot) || !SableTeleportation.plotSlotFree(destLevel, slot)) {
                slot = SableTeleportation.firstFreeSlot(destLevel, claimed);
            }
            if (slot == null) {
                return new Result("no free plot left in " + destLevel.dimension().location()
                        + " for car " + shortId(landing.train()), 0, cars(plan));
            }
            // Claiming here is what stops firstFreeSlot from handing the same slot to a later car.
            claimed.add(slot);
            seats.put(landing.sub().getUniqueId(), slot);
            trace.accept("car " + shortId(landing.train()) + " takes plot "
                    + slot.x() + ", " + slot.z() + " in " + destLevel.dimension().location());
        }
        // Every car has to pass the preflight before any of them moves.
        for (Landing landing : plan) {
            // Preflight runs over the whole plan before the first move, so a refusal returns with
            // moved 0 and no body changed.
            String refusal = SableTeleportation.preflight(landing.sub(), destLevel,
                    seats.get(landing.sub().getUniqueId())).refusal();
            if (refusal != null) {
                return new Result(refusal, 0, cars(plan));
            }
        }
        // Captured before the first move, so a failure can put everything back.
        Set<UUID> moving = new HashSet<>();
        // homes is indexed like plan, and moving holds every car in the plan. Knuckles between
        // cars in the plan count as coming along even if a later move fails.
        List<Home> homes = new ArrayList<>();
        for (Landing landing : plan) {
            moving.add(landing.sub().getUniqueId());
            homes.add(home(landing, mode));
        }
        // refuse() made every car share a level, so the first car's level is the source for all of
        // them.
        ServerLevel sourceLevel = plan.get(0).sub().getLevel();
        // Strands are captured once, before any body leaves, against the full set of moving ids.
        TeleportStrands.Carry strands = TeleportStrands.capture(sourceLevel, moving);
        LoconauticsConstants.TRACE.info("[issue281] {} cars={} strands carried={} cut={} from {} to {}",
                mode, plan.size(), strands.carried(), strands.cut(),
                sourceLevel.dimension().location(), destLevel.dimension().location());
        Map<UUID, TeleportStrands.Shift> shifts = new HashMap<>();
        Map<UUID, ServerLevel> where = new HashMap<>();
        List<ServerSubLevel> arrived = new ArrayList<>();
        // One move per car, in order; the first failure rolls the rest back.
        for (int i = 0; i < plan.size(); i++) {
            Landing landing = plan.get(i);
            // Called only for cars that are about to move. Cars after a failure never get this
            // call.
            CartLifecycle.beforeTeleport(landing.train());
            // Nothing the body or its wheels touched in the source level comes along.
            releaseContacts(landing.sub());
            SableTeleportation.Result step = SableTeleportation.teleport(landing.sub(), destLevel,
                    landing.origin(), landing.orient(), seats.get(landing.sub().getUniqueId()));
            if (!step.ok()) {
                LoconauticsConstants.LOGGER.error("[teleport] train {} stopped: {}", landing.train().id(), step.failure());
                // A lost body is forgotten by the split watcher before anything is put back.
                if (step.lost()) {
                    SubLevelSplitWatcher.forgetRemoved(landing.sub().getUniqueId());
                }
                // At this point arrived.size() equals i, the index of the failed car. rollBack
                // relies on that.
                return rollBack(plan, homes, arrived, destLevel, strands, where, shifts, moving, step.failure(), mode, trace);
            }
            arrived.add(step.moved());
            // Plot shifts are truncated to whole blocks by the int cast.
            shifts.put(landing.sub().getUniqueId(), new TeleportStrands.Shift((int) step.plotShift().x(), (int) step.plotShift().z()));
            where.put(landing.sub().getUniqueId(), destLevel);
        }

        // Only once the whole chain has moved does any car land.
        int moved = 0;
        // Every move succeeded, so arrived.get(i) is the new body of plan.get(i).
        for (int i = 0; i < plan.size(); i++) {
            Landing landing = plan.get(i);
            SableTrain train = landing.train();
            ServerSubLevel body = arrived.get(i);
            arrive(landing, mode, destLevel);
            // The velocity carried over from the source is applied to the new body.
            Vector3d carriedVelocity = homes.get(i).carriedVelocity();
            // The carried velocity is added to whatever the new body already has. Angular velocity
            // gets zero added.
            ServerSubLevelContainer destContainer = SubLevelContainer.getContainer(destLevel);
            if (carriedVelocity != null && destContainer != null) {
                destContainer.physicsSystem().getPipeline()
                        .addLinearAndAngularVelocity(body, carriedVelocity, new Vector3d());
            }
            // Drivers are reseated by the car's own plot shift, looked up by the id the body had
            // before the move.
            land(train, body, moving, shifts.get(landing.sub().getUniqueId()), homes.get(i).drivers(),
                    mode == Mode.HANDOVER ? CartEvent.HANDED_OVER : CartEvent.TELEPORTED, trace);
            moved++;
            LoconauticsConstants.TRACE.info("[issue281] car={} landed {}/{} derailed={} speed={}",
                    shortId(train), moved, plan.size(), train.isDerailed(), train.speed());
            trace.accept("car " + shortId(train) + " landed at " + format(landing.origin()));
        }
        // This runs after every car has landed, because a knuckle needs its partner's shift, which
        // may belong to a later car.
        followPartnerPlots(plan, destLevel, shifts);
        holdCoupledContacts(plan, destLevel);
        // Strands are restored last, once every body is in its final level and every shift is
        // known.
        TeleportStrands.restore(strands, where, sourceLevel, shifts);
        LoconauticsConstants.TRACE.info("[issue281] all {} cars landed, strands restored", moved);
        if (strands.carried() > 0 || strands.cut() > 0) {
            trace.accept(strands.carried() + " strands respawned, " + strands.cut() + " cut loose");
        }
        return new Result(null, moved, cars(plan));
    }

    /*
     * Put the chain back where the failed move found it.
     *
     * Tail end first. A car that cannot get home stays in {@code destLevel} and
     * lands there; a car that came home, or never left, is rebuilt in place.
     */
    private static Result rollBack(List<Landing> plan, List<Home> homes, List<ServerSubLevel> arrived,
                                   ServerLevel destLevel, TeleportStrands.Carry strands,
                                   Map<UUID, ServerLevel> where, Map<UUID, TeleportStrands.Shift> shifts,
                                   Set<UUID> moving, String failure, Mode mode, Consumer<String> trace) {
        // failedAt is the index of the car whose move failed. Cars before it arrived; cars after
        // it never left.
        int failedAt = arrived.size();
        // Tail first, the reverse of the order they went. A car that gets home has its where and
        // shifts entries removed, so any left over mark cars stranded in destLevel.
        for (int i = failedAt - 1; i >= 0; i--) {
            UUID id = plan.get(i).sub().getUniqueId();
            Home home = homes.get(i);
            // home.slot() is the plot the car held before the move, so it is sent back to the same
            // plot.
            SableTeleportation.Result step = SableTeleportation.teleport(arrived.get(i), home.level(), home.position(), home.orient(), home.slot());
            if (!step.ok()) {
                LoconauticsConstants.LOGGER.error("[teleport] car {} could not go back home, it stays in {}: {}",
                        id, destLevel.dimension().location(), step.failure());
            } else {
                arrived.set(i, step.moved());
                where.remove(id);
                shifts.remove(id);
            }
        }
        ServerLevel sourceLevel = homes.get(0).level();
        // Inclusive of failedAt, so the failed car is also rebuilt. Its body is looked up again in
        // the source level.
        for (int i = 0; i <= failedAt; i++) {
            Landing landing = plan.get(i);
            SableTrain train = landing.train();
            UUID id = landing.sub().getUniqueId();
            // The moved body for cars that went and came back, the original for the one that failed.
            ServerSubLevel body = i < failedAt ? arrived.get(i) : SubLevelData.resolve(sourceLevel, id);
            // A lost body is only logged. No arrive or land runs for it.
            if (body == null) {
                LoconauticsConstants.LOGGER.error("[teleport] car {} has no body after the failed move", id);
            } else if (!where.containsKey(id)) {
                // Cars back home or never moved keep their old positions, hence NO_SHIFT and the
                // RELOCATED event.
                GhostWheelBodies.rebuild(train);
                land(train, body, moving, NO_SHIFT, homes.get(i).drivers(), CartEvent.RELOCATED, trace);
            } else {
                // A car that could not come home is landed in destLevel as if its move had
                // succeeded.
                arrive(landing, mode, destLevel);
                land(train, body, moving, shifts.get(id), homes.get(i).drivers(), mode == Mode.HANDOVER ? CartEvent.HANDED_OVER : CartEvent.TELEPORTED, trace);
            }
        }
        // Cars past the failure point never moved, their knuckles are settled here.
        for (int i = failedAt + 1; i < plan.size(); i++) {
            // Every car in the plan is in moving, so only knuckles coupled to bodies outside the
            // plan are uncoupled here.
            settleKnuckles(plan.get(i).sub(), moving);
        }
        // Contacts are held only for bodies that resolve in the source level; stranded cars are
        // skipped.
        holdCoupledContacts(plan, sourceLevel);
        TeleportStrands.restore(strands, where, sourceLevel, shifts);
        // moved counts the cars left in destLevel after the rollback, 0 when every car got home.
        return new Result(failure, where.size(), cars(plan));
    }

    /**
     * Everything a car needs to stand where it stood, captured before it moves.
     * Only a hand over carries velocity.
     */
    private static Home home(Landing landing, Mode mode) {
        ServerSubLevel sub = landing.sub();
        // Position and orientation are copied so the home pose does not follow the body as it
        // moves.
        return new Home(sub.getLevel(), new Vector3d(sub.logicalPose().position()),
                new Quaterniond(sub.logicalPose().orientation()),
                SableTeleportation.plotSlot(sub), drivers(sub),
                mode == Mode.HANDOVER ? carriedVelocity(landing) : null);
    }

    /**
     * Binds the car to its new level and sets its rail state for the mode.
     */
    private static void arrive(Landing landing, Mode mode, ServerLevel destLevel) {
        SableTrain train = landing.train();
        train.setLevel(destLevel);
        if (mode == Mode.RAIL) {
            // The car keeps its speed; the sign follows the way it travels on the new rails.
            double speed = Math.abs(train.speed()) * landing.railTravelSign();
            train.relocate(landing.seat().carriage(), landing.seat().bogeys());
            train.setDerailed(false, null);
            train.setSpeed(speed);
        } else if (mode != Mode.HANDOVER) {
            // A free drop lands stopped and derailed.
            train.setSpeed(0.0);
            train.setTargetSpeed(0.0);
            train.setDerailed(true, DerailReason.TELEPORT);
        }
        // HANDOVER keeps its speed and rail state as they were.
    }

    /**
     * Everything one car does once its body has landed.
     */
    private static void land(SableTrain train, ServerSubLevel moved, Set<UUID> moving,
                             TeleportStrands.Shift shift, Map<BlockPos, UUID> drivers,
                             CartEvent event, Consumer<String> trace) {
        settleKnuckles(moved, moving);

        reseatDrivers(moved, shift, drivers, trace);

        CartLifecycle.fire(train, event);
        SableTrainPersistence.persist(train);
        SableTrainSyncPacket.broadcast(train);
    }

    /*
     * The body's current velocity, turned by the rotation from its current
     * orientation to the one it lands in.
     */
    private static @Nullable Vector3d carriedVelocity(Landing landing) {
        // The velocity is read while the body is still in its source level, before any move.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(landing.sub().getLevel());
        if (container == null) {
            return null;
        }
        Vector3d velocity = container.physicsSystem().getPipeline().getLinearVelocity(landing.sub(), new Vector3d());
        // turn = landing orient * current orient^-1. A car turned 180 degrees by the portal has
        // its velocity reversed.
        Quaterniond turn = new Quaterniond(landing.orient()).mul(new Quaterniond(landing.sub().logicalPose().orientation()).invert());
        return turn.transform(velocity);
    }

    /**
     * Lets go of every contact held by the body and its wheel bodies.
     */
    private static void releaseContacts(ServerSubLevel sub) {
        // Wheel bodies are released as well as the main body, since they are separate bodies with
        // their own contacts.
        for (UUID wheel : GhostWheelBodies.wheelBodiesOf(sub.getUniqueId())) {
            SubLevelContacts.releaseAll(wheel);
        }
        SubLevelContacts.releaseAll(sub.getUniqueId());
    }

    /**
     * Disables contacts between each car in the level and the partners its
     * knuckles are coupled to.
     */
    private static void holdCoupledContacts(List<Landing> plan, ServerLevel destLevel) {
        for (Landing landing : plan) {
            ServerSubLevel moved = SubLevelData.resolve(destLevel, landing.sub().getUniqueId());
            if (moved != null) {
                for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(moved, KnuckleBlockEntity.class)) {
                    // A knuckle with no partner, or whose partner is not in this level, is
                    // skipped.
                    UUID partnerId = knuckle.getPartnerSubLevelId();
                    ServerSubLevel partner = partnerId == null
                            ? null
                            : SubLevelData.resolve(destLevel, partnerId);
                    if (partner != null) {
                        SubLevelContacts.disableCoupled(moved, partner);
                    }
                }
            }
        }
    }

    /**
     * Moves the position a knuckle points at by its partner's plot shift, and
     * shifts every firebox's references by the car's own.
     */
    private static void followPartnerPlots(List<Landing> plan, ServerLevel destLevel,
                                           Map<UUID, TeleportStrands.Shift> shifts) {
        for (Landing landing : plan) {
            ServerSubLevel moved = SubLevelData.resolve(destLevel, landing.sub().getUniqueId());
            if (moved == null) {
                continue;
            }
            for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(moved, KnuckleBlockEntity.class)) {
                // The partner's shift is absent when the partner did not move, and then the stored
                // position is left alone.
                TeleportStrands.Shift partnerShift = shifts.get(knuckle.getPartnerSubLevelId());
                BlockPos matePos = knuckle.getPartnerLocalPos();
                if (partnerShift != null && matePos != null) {
                    knuckle.movePartnerPos(partnerShift.apply(matePos));
                }
            }
            TeleportStrands.Shift own = shifts.get(landing.sub().getUniqueId());
            if (own == null) {
                continue;
            }
            // Applying the shift to ZERO turns it into a block offset for the firebox references.
            BlockPos plotShift = own.apply(BlockPos.ZERO);
            for (FireboxBlockEntity firebox : SubLevelBlocks.findAll(moved, FireboxBlockEntity.class)) {
                firebox.shiftReferences(plotShift);
            }
        }
    }

    /**
     * A knuckle whose partner is not coming along is uncoupled on both sides;
     * any other knuckle just releases its coupling.
     */
    private static void settleKnuckles(ServerSubLevel sub, Set<UUID> moving) {
        for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(sub, KnuckleBlockEntity.class)) {
            UUID partner = knuckle.getPartnerSubLevelId();
            // A partner that is coming along, or none at all, only releases the coupling. The link
            // itself is kept.
            if (partner == null || moving.contains(partner)) {
                knuckle.releaseCoupling();
                continue;
            }

            // The partner left behind forgets this car too.
            ServerSubLevel partnerSub = SubLevelData.resolve(sub.getLevel(), partner);
            // The mate is cleared only when its body resolves in this car's level and a knuckle
            // sits at the stored position.
            BlockPos matePos = knuckle.getPartnerLocalPos();
            if (partnerSub != null
                    && matePos != null
                    && partnerSub.getLevel().getBlockEntity(matePos) instanceof KnuckleBlockEntity mate) {
                // Both sides are cleared so neither knuckle keeps pointing at the other.
                mate.clearConnection();
                mate.clearPartner();
            }

            knuckle.clearConnection();
            knuckle.clearPartner();
            LoconauticsConstants.LOGGER.info("[teleport] uncoupled {} from {}, it is not coming along",
                    sub.getUniqueId(), partner);
        }
    }

    /**
     * Everyone using a controller on the body, by controller position.
     * Read before the move.
     */
    private static Map<BlockPos, UUID> drivers(ServerSubLevel sub) {
        Map<BlockPos, UUID> drivers = new HashMap<>();
        for (AnalogControllerBlockEntity controller : SubLevelBlocks.findAll(sub, AnalogControllerBlockEntity.class)) {
            // Keyed by the controller's position before the move. reseatDrivers shifts it to find
            // the controller again.
            UUID user = controller.getCurrentUser();
            if (user != null) {
                drivers.put(controller.getBlockPos(), user);
            }
        }
        return drivers;
    }

    /**
     * Puts each driver back on the controller at the shifted position, tracing
     * what was found.
     */
    private static void reseatDrivers(ServerSubLevel moved, TeleportStrands.Shift shift,
                                      Map<BlockPos, UUID> drivers, Consumer<String> trace) {
        ServerLevel level = moved.getLevel();
        // With no drivers this only traces; the loop below does nothing.
        if (drivers.isEmpty()) {
            trace.accept("no driver on any controller of " + moved.getUniqueId().toString().substring(0, 8));
        }
        drivers.forEach((pos, user) -> {
            // The controller is looked for at the old position plus the plot shift, in the body's
            // current level.
            BlockPos landed = shift.apply(pos);
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(user);
            trace.accept("driver " + (player == null ? user : (Object) player.getScoreboardName()) + " at "
                    + pos.toShortString() + " to " + landed.toShortString()
                    + " controller=" + (level.getBlockEntity(landed) instanceof AnalogControllerBlockEntity)
                    + " player in " + (player == null ? "none" : (Object) player.level().dimension().location()));
            // A player who is offline, or a position without a controller, is only traced and not
            // reseated.
            if (player != null && level.getBlockEntity(landed) instanceof AnalogControllerBlockEntity controller) {
                controller.resumeUser(player);
            }
        });
    }

    private static List<SableTrain> cars(List<Landing> plan) {
        List<SableTrain> out = new ArrayList<>();
        for (Landing landing : plan) {
            out.add(landing.train());
        }
        return out;
    }

    private static String format(Vector3d v) {
        return String.format("%.1f %.1f %.1f", v.x, v.y, v.z);
    }

    private static String shortId(SableTrain train) {
        // Traces and messages use the first eight characters of the id string.
        return train.id().toString().substring(0, 8);
    }
}
