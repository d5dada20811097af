/*
 * Turns block clusters and track into trains on Sable bodies, and keeps those trains seated on the
 * rail. Every rail lookup ends in railInColumn, which scans a short column downward for a track
 * block whose material passes a fit; findRailBelow, the bogey helpers and the look-based picks all
 * call it. Building runs seatCar, which lifts a cluster into a sub-level and scans it for a car;
 * assembleAt then wraps that car in a train that is registered, named, saved and broadcast.
 * Seating derives a pose from a RailCarriage at a graph location, writes it to the body and the
 * physics pipeline, and then hands the new rails to the train. Most lookups read the shared train
 * registry and lastTrainId.
 */
package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.track.BogeyTrackFit;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.glue.RailSnap;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.RailFollower;
import com.rallarel.loconautics.trainphysics.rail.RailPick;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackMaterial;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Finds rail under blocks and bodies, builds cars from block clusters, seats them on the rail,
 * names and removes them, and answers the station and relocation lookups about them.
 */
public final class SableTrainSpawner {

    /** A rail found under a block: its graph location, its up and the track block's height. */
    public record TrackHit(TrackGraphLocation location, Vec3 upNormal, int railY) {
    }

    /** Where one bogey of a car would sit: the rail found under it and its world position. */
    public record BogeySeat(SableTrain.Bogey bogey, TrackHit hit, RailCarriage rail, Vector3d world) {
    }

    /** A seated pose: the body position and orientation, the span carriage and the bogeys' rails. */
    public record SeatPose(@Nullable Vector3d origin, Quaterniond orient, @Nullable RailCarriage carriage,
                           List<SableTrain.Bogey> bogeys) {
    }

    /** A spot on a rail looked at, and the look that picked it. */
    public record RailSeat(TrackGraphLocation location, Vec3 upNormal, Vec3 lookAngle) {
    }

    /** The train built last, for the commands that act on it. */
    public static UUID lastTrainId;

    /** Rows below a block searched for track. */
    private static final int RAIL_DEPTH = 4;
    /** Reach of the looked-at picks. */
    private static final double PICK_RANGE = 64.0;
    /** Largest distance from the look ray at which a body still counts as looked at. */
    private static final double PICK_RADIUS = 3.0;
    /** How far from a relocating player the target rail may be. */
    private static final double RELOCATE_REACH = 24.0;
    /** How near another train's car may come to a placement spot before it blocks. */
    private static final double BLOCK_RADIUS = 3.0;
    /** Bogey rails are seated as one-block spans. */
    private static final double BOGEY_SPAN = 1.0;
    /** Flood-fill reach around a placed car's seat. */
    private static final int CAR_SCAN = 24;

    private SableTrainSpawner() {
    }

    // ── finding rail ───────────────────────────────────────────────────────────

    /** The rail at or below a block, any track, searching the block's own column. */
    @Nullable
    public static TrackHit findRailBelow(ServerLevel level, BlockPos pos, Vec3 dir) {
        // Searches the block's own column only and accepts any material, so neither neighbouring
        // columns nor a bogey fit affect the result.
        return findRailBelow(level, pos, dir, false, BogeyTrackFit.ANY);
    }

    /**
     * The rail at or below a block whose material the fit accepts; with {@code around} the
     * neighbouring columns are searched too when the block's own column has none.
     */
    @Nullable
    public static TrackHit findRailBelow(ServerLevel level, BlockPos pos, Vec3 dir, boolean around,
                                         Predicate<TrackMaterial> fit) {
        // The block's own column is always tried first; neighbouring columns are searched only
        // when it finds nothing and around is set.
        TrackHit hit = railInColumn(level, pos, dir, fit);
        if (hit != null || !around) return hit;
        // The first neighbouring column with rail wins, in the order the horizontal plane lists
        // its sides, so with rail on two sides the earlier side is returned.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            hit = railInColumn(level, pos.relative(side), dir, fit);
            if (hit != null) return hit;
        }
        return null;
    }

    private static TrackHit railInColumn(ServerLevel level, BlockPos pos, Vec3 dir, Predicate<TrackMaterial> fit) {
        // A missing or near-zero direction falls back to +X, because the nearest-axis lookup needs
        // a direction to choose between track axes; any other direction is normalised.
        Vec3 look = dir == null || dir.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : dir.normalize();
        // dy runs from 0 to RAIL_DEPTH inclusive, so five blocks are checked from pos downward,
        // and the highest matching track wins.
        for (int dy = 0; dy <= RAIL_DEPTH; dy++) {
            BlockPos at = pos.below(dy);
            BlockState state = level.getBlockState(at);
            // A block is skipped when it is not track, when the fit rejects its material (a null
            // fit accepts all), when no axis lies near the look, or when it resolves to no graph
            // location. In each case the search moves on to the next row rather than failing.
            if (!(state.getBlock() instanceof ITrackBlock track)) continue;
            if (fit != null && !fit.test(track.getMaterial())) continue;
            Pair<Vec3, Direction.AxisDirection> axis = track.getNearestTrackAxis(level, at, state, look);
            if (axis == null) continue;
            TrackGraphLocation location = TrackGraphHelper.getGraphLocationAt(level, at, axis.getSecond(), axis.getFirst());
            if (location == null || location.graph == null) continue;
            Vec3 up = track.getUpNormal(level, at, state);
            // A track that reports no up normal is treated as flat. railY is the row of the track
            // block itself, not the row of pos.
            return new TrackHit(location, up == null ? new Vec3(0, 1, 0) : up, at.getY());
        }
        return null;
    }

    /** The rail under one bogey of a body, or null. */
    @Nullable
    public static TrackHit railUnderBogey(ServerLevel level, ServerSubLevel sub, SableTrain.Bogey bogey, Vec3 fwd) {
        // The bogey's local offset is mapped into the world and shifted by half a block on each
        // axis before BlockPos.containing picks the block to search from.
        Vector3d world = SubLevelData.worldOfOffset(sub, bogey.localPos())
                .add(0.5, 0.5, 0.5);
        // The neighbouring columns are searched too, and only track materials that this bogey's
        // fit accepts count.
        return findRailBelow(level, BlockPos.containing(world.x, world.y, world.z), fwd, true, fitOf(sub, bogey));
    }

    /** The track materials a bogey of a body can ride. */
    public static Predicate<TrackMaterial> fitOf(ServerSubLevel sub, SableTrain.Bogey bogey) {
        // The bogey block is read at its place in the body's plot: the plot's centre block offset
        // by the bogey's local position.
        return BogeyTrackFit.forBogey(sub.getLevel(), sub.getPlot().getCenterBlock().offset(bogey.localPos()));
    }

    /** Whether any bogey of a block cluster stands over rail. */
    public static boolean hasRail(ServerLevel level, Set<BlockPos> cluster, BoundingBox3i bounds, Vec3 railDir,
                                  BlockPos front) {
        // Only the bogey blocks of the cluster are tested, each against its own column and its own
        // material fit. The first bogey found over rail ends the search.
        for (BlockPos pos : cluster) {
            if (!(level.getBlockState(pos).getBlock() instanceof AbstractBogeyBlock)) continue;
            if (findRailBelow(level, pos, railDir, false, BogeyTrackFit.forBogey(level, pos)) != null) return true;
        }
        return false;
    }

    /** A graph location {@code distance} behind {@code location}, against the look; null past a track end. */
    @Nullable
    public static TrackGraphLocation locationBack(TrackGraphLocation location, Vec3 upNormal, Vec3 look,
                                                  double distance, boolean straight) {
        // travel moves this new point, not the input location. A location with a bad graph or edge
        // gives a null point, and so a null result.
        TravellingPoint point = RailFollower.pointAt(location);
        if (point == null) return null;
        // The edge tangent is sampled at the point's fraction along the edge, capped at 1. A
        // zero-length edge is sampled at 0, which avoids dividing by zero.
        Vec3 along = point.edge.getDirectionAt(point.edge.getLength() <= 0 ? 0
                : Math.min(1, point.position / point.edge.getLength()));
        // Behind is against the look: with the edge running along the look that is backwards.
        double sign = along.dot(look) >= 0 ? -1 : 1;
        // Example: with the edge running along the look and a distance of 5, want is -5; with the
        // edge running against the look, want is +5.
        double want = sign * distance;
        // travel returns the distance actually covered. At junctions the steer takes no turn when
        // straight and the left branch otherwise, and the point's own ignore handlers are passed
        // for edge points, turns and portals.
        double moved = point.travel(location.graph, want,
                point.steer(straight ? TravellingPoint.SteerDirection.NONE : TravellingPoint.SteerDirection.LEFT, upNormal),
                point.ignoreEdgePoints(), point.ignoreTurns(), point.ignorePortals());
        // A shortfall larger than 0.001 means the point stopped early at a track end. Example:
        // wanting -5 but moving only -3.2 gives null.
        if (Math.abs(moved - want) > 1.0e-3) return null;
        // The result is a fresh location on the same graph, keyed by the node locations of the
        // edge the point ended on and by its position along that edge.
        TrackGraphLocation out = new TrackGraphLocation();
        out.graph = location.graph;
        out.edge = Couple.create(point.node1.getLocation(), point.node2.getLocation());
        out.position = point.position;
        return out;
    }

    // ── building cars and trains ───────────────────────────────────────────────

    /**
     * Lifts a block cluster into its own sub-level and builds its car on the rail under its
     * bogeys. Null when no sub-level could be made or no bogey sits on rail (the sub-level is
     * then kept as a plain body).
     */
    @Nullable
    public static SableTrain.Car seatCar(ServerLevel level, Set<BlockPos> cluster, BoundingBox3i bounds, Vec3 railDir,
                                         BlockPos anchor) {
        ServerSubLevel sub = SubLevelAssemblyUtil.assemble(level, anchor, cluster, bounds);
        // When no sub-level is made, the method returns before any glue is moved.
        if (sub == null) return null;
        // Glue is moved into the sub-level only after the sub-level exists, and before the car
        // scan reads it.
        StationAssembly.moveGlueIntoSubLevel(level, cluster, bounds, sub, anchor);
        // The scan receives empty lists and no previous carriage, train or body, unlike
        // reseatOnRail, which hands in the train's current ones.
        return SubLevelSplitWatcher.buildCarFromSubLevelScan(level, sub, railDir, new ArrayList<>(), null, null,
                null, new ArrayList<>());
    }

    /**
     * Assembles the car whose bogey sits at {@code seat} (its attached blocks found as at a
     * station) into a registered train. Null when nothing could be built.
     */
    @Nullable
    public static SableTrain assembleAt(ServerLevel level, BlockPos seat, Vec3 look, UUID owner, @Nullable String name) {
        // The seat may be up to two blocks above or below a bogey; when no bogey is found there,
        // nothing is built.
        BlockPos bogey = bogeyNear(level, seat);
        if (bogey == null) return null;
        // The glue search and the flood fill are limited to CAR_SCAN blocks around the bogey on
        // every side, so any part of a car beyond that box is left out.
        AABB scan = new AABB(bogey).inflate(CAR_SCAN);
        List<AABB> honeyGlue = StationAssembly.collectHoneyGlue(level, scan);
        // The flood fill starts at the bogey, is given a fresh empty set, and can cross the honey
        // glue found in the box.
        Set<BlockPos> cluster = StationAssembly.floodFillCarriage(level, bogey, scan, new HashSet<>(), honeyGlue);
        // The look is snapped to its dominant horizontal axis, so the rail direction is always one
        // of ±X or ±Z.
        Vec3 railDir = horizontalAxis(look);
        SableTrain.Car car = seatCar(level, cluster, StationAssembly.boundsOf(cluster), railDir, bogey);
        if (car == null) return null;
        SableTrain train = new SableTrain(UUID.randomUUID(), level, car, false);
        train.setOwner(owner);
        train.setTargetSpeed(0.0);
        // Registering must come before naming, because nameCar finds the train through the
        // registry by its car's sub-level; unregistered, the name would be dropped.
        SableTrainRegistry.register(train);
        // A null or blank name is replaced by the next free default name.
        nameCar(level, car, name == null || name.isBlank() ? defaultTrainName() : name);
        SubLevelSplitWatcher.ensureObserver(level);
        // The train is saved and broadcast only after its owner, speed and name are set, so the
        // stored and sent record already carry them.
        lastTrainId = train.id();
        SableTrainPersistence.persist(train);
        SableTrainSyncPacket.broadcast(train);
        return train;
    }

    private static BlockPos bogeyNear(ServerLevel level, BlockPos seat) {
        // Blocks are checked nearest first. At each distance the block below is tried before the
        // block above, so at dy 0 both checks look at the seat itself.
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos at = seat.below(dy);
            if (level.getBlockState(at).getBlock() instanceof AbstractBogeyBlock) return at;
            at = seat.above(dy);
            if (level.getBlockState(at).getBlock() instanceof AbstractBogeyBlock) return at;
        }
        return null;
    }

    private static Vec3 horizontalAxis(Vec3 look) {
        // The axis with the larger absolute component wins, and ties go to X; a zero x sign
        // becomes +1. Example: a look of (0.3, -0.9, -0.7) gives (0, 0, -1), and (0, 1, 0) gives
        // (1, 0, 0).
        return Math.abs(look.x) >= Math.abs(look.z) ? new Vec3(Math.signum(look.x) == 0 ? 1 : Math.signum(look.x), 0, 0)
                : new Vec3(0, 0, Math.signum(look.z));
    }

    /** The default name of a new train: "Train" and the next free number. */
    public static String defaultTrainName() {
        // Every registered train's name counts as taken, and the number counts up from 1 until it
        // reaches a free name. Example: with Train 1 and Train 3 registered, Train 2 is returned.
        Set<String> taken = new HashSet<>();
        for (SableTrain train : SableTrainRegistry.all()) taken.add(train.name());
        int n = 1;
        while (taken.contains("Train " + n)) n++;
        return "Train " + n;
    }

    /** Names the train of a car. */
    public static void nameCar(ServerLevel level, SableTrain.Car car, String name) {
        // A null car, or a car whose sub-level maps to no registered train, is ignored. Unlike
        // nameConsist, nothing is saved or broadcast here.
        SableTrain train = car == null ? null : SableTrainRegistry.bySubLevel(car.subLevelId());
        if (train != null) train.setName(name);
    }

    /** Names every car of the train's consist, saves and announces them. */
    public static void nameConsist(ServerLevel level, SableTrain train, String name) {
        // Every car of the chain gets the same name, and each car is saved and sent on its own.
        for (SableTrain car : chainCars(level, train.car().subLevelId())) {
            car.setName(name);
            SableTrainPersistence.persist(car);
            SableTrainSyncPacket.broadcast(car);
        }
    }

    /** The consist's name: this car's, else the first named car's; null when none is named. */
    @Nullable
    public static String trainName(ServerLevel level, SableTrain train) {
        if (train == null) return null;
        // A non-blank name on this car wins; otherwise the chain is walked from nose to tail.
        if (!train.name().isBlank()) return train.name();
        for (SableTrain car : chainCars(level, train.car().subLevelId()))
            if (!car.name().isBlank()) return car.name();
        return null;
    }

    /** The live body of the train's car; null when the train, its car or the body is missing. */
    @Nullable
    public static ServerSubLevel carBody(@Nullable SableTrain train) {
        if (train == null || train.car() == null) return null;
        // The body is resolved afresh from the car's sub-level id on every call, so a body that is
        // no longer in the level gives null.
        return SubLevelData.resolve(train.level(), train.car().subLevelId());
    }

    /** Retires a train: its body, registry entry, saved record and wheel bodies. */
    public static void remove(SableTrain train) {
        // The wheel bodies are released before the main body is removed.
        GhostWheelBodies.releaseAll(train);
        TrainStructures.removeBody(train.level(), train);
    }

    /** The trains of a chain, nose to tail; at least the train of the sub-level itself. */
    public static List<SableTrain> chainCars(ServerLevel level, UUID subLevelId) {
        List<SableTrain> out = new ArrayList<>();
        // Chain ids with no registered train are skipped, and a train that appears twice is kept
        // once, in its first place.
        for (UUID id : TrainConsist.orderedChain(level, subLevelId)) {
            SableTrain car = SableTrainRegistry.bySubLevel(id);
            if (car != null && !out.contains(car)) out.add(car);
        }
        SableTrain own = SableTrainRegistry.bySubLevel(subLevelId);
        // The train's own entry is added only when the chain yields nothing.
        if (out.isEmpty() && own != null) out.add(own);
        return out;
    }

    /** The rail spots of each car of a chain placed back from {@code head}, keeping their spacing. */
    @Nullable
    public static List<TrackGraphLocation> chainSpots(List<SableTrain> cars, TrackGraphLocation head, Vec3 upNormal,
                                                      Vec3 look) {
        List<TrackGraphLocation> out = new ArrayList<>();
        // back is the running total along the rail from the head, so each spot is measured from
        // the head rather than from the previous spot.
        double back = 0.0;
        for (int i = 0; i < cars.size(); i++) {
            if (i > 0) {
                ServerLevel level = cars.get(i).level();
                // Each step adds the centre spacing of two neighbouring cars, computed from their
                // half lengths. Example: steps of 9 and 7 place three cars at 0, 9 and 16 blocks
                // back.
                back += TrainLength.centerSpacing(level, cars.get(i - 1), cars.get(i),
                        TrainLength.carLength(level, cars.get(i - 1)) / 2, TrainLength.carLength(level, cars.get(i)) / 2);
            }
            // Later spots are found straight back from the head, taking no turns. Any spot past a
            // track end makes the whole list null.
            TrackGraphLocation spot = i == 0 ? head : locationBack(head, upNormal, look, back, true);
            if (spot == null) return null;
            out.add(spot);
        }
        return out;
    }

    // ── seating on the rail ────────────────────────────────────────────────────

    /** The world direction the car's body faces: its local run axis turned into the world. */
    public static Vec3 currentFacing(ServerSubLevel sub, SableTrain.Car car) {
        // The local forward is the carriage's reference forward; failing that, the lead position
        // minus the trail position; failing that, or when the result is near zero, +X.
        Vector3d local = car != null && car.carriage() != null ? car.carriage().referenceForward() : null;
        if (local == null && car != null && car.localLead() != null && car.localTrail() != null)
            local = new Vector3d(car.localLead()).sub(car.localTrail());
        if (local == null || local.lengthSquared() < 1.0e-9) local = new Vector3d(1, 0, 0);
        Vector3d world = SubLevelData.directionOf(sub, local.normalize());
        // The world direction is flattened to the horizontal. A nearly vertical direction, whose
        // flat part vanishes, is returned unflattened.
        Vec3 flat = new Vec3(world.x, 0, world.z);
        return flat.lengthSqr() < 1.0e-9 ? new Vec3(world.x, world.y, world.z) : flat.normalize();
    }

    /** Whether the car faces against a heading. */
    public static boolean facesAgainst(ServerLevel level, SableTrain train, @Nullable Vec3 nose) {
        ServerSubLevel sub = nose == null ? null : SubLevelData.resolve(level, train.car().subLevelId());
        // A missing heading or a missing body counts as not facing against; otherwise a negative
        // dot product with the heading means the car faces against it.
        return sub != null && currentFacing(sub, train.car()).dot(nose) < 0;
    }

    /** The world centre of the car's bogey anchor, or the body's position without bogeys. */
    public static Vector3d bogeyAnchorWorld(ServerSubLevel sub, SableTrain.Car car) {
        Vector3d local = TrainRailAdvance.bogeyAnchorLocal(sub, car);
        // Without a local anchor, the body's own position is used.
        return local == null ? SubLevelData.position(sub) : SubLevelData.worldOf(sub, local);
    }

    /** The world facing of one bogey, its block axis turned to agree with the car's facing. */
    public static Vec3 bogeyFacing(ServerLevel level, ServerSubLevel sub, SableTrain.Bogey bogey, Vec3 carFacing) {
        BlockState state = sub.getLevel().getBlockState(sub.getPlot().getCenterBlock().offset(bogey.localPos()));
        // A bogey whose axis is Z runs along local Z. Any other axis, or a block without the
        // property, runs along local X.
        Vector3d local = state.hasProperty(AbstractBogeyBlock.AXIS) && state.getValue(AbstractBogeyBlock.AXIS) == Direction.Axis.Z
                ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0);
        Vector3d w = SubLevelData.directionOf(sub, local);
        Vec3 world = new Vec3(w.x, w.y, w.z);
        // The world axis is flipped when it points away from the car's facing; a null facing
        // leaves it as it is.
        return carFacing != null && world.dot(carFacing) < 0 ? world.scale(-1) : world;
    }

    /**
     * The pose that seats the train's car on the rail at {@code location}, facing {@code facing};
     * with {@code fresh} the bogey rails are made anew, otherwise the span keeps its spacing.
     */
    @Nullable
    public static SeatPose seatPoseAt(ServerLevel level, SableTrain train, TrackGraphLocation location, Vec3 upNormal,
                                      Vec3 facing, boolean fresh) {
        SableTrain.Car car = train.car();
        ServerSubLevel sub = SubLevelData.resolve(level, car.subLevelId());
        if (sub == null) return null;
        // Without a carriage, the car's span falls back to one block.
        double spacing = car.carriage() != null ? car.carriage().bogeySpacing() : BOGEY_SPAN;
        RailCarriage carriage = RailCarriage.at(location, upNormal, spacing, 0.0);
        if (carriage == null) return null;
        // The old carriage's frame is adopted before referenceForward is read below.
        carriage.adoptReferenceFrame(car.carriage());
        Vec3 fwd = carriage.forward();
        // sign is -1 when the rail's forward opposes the requested facing, which mirrors the
        // tangent and every bogey offset below. A null facing keeps the rail's own direction.
        double sign = facing != null && fwd.dot(facing) < 0 ? -1 : 1;
        Vector3d tangent = new Vector3d(fwd.x, fwd.y, fwd.z).mul(sign);
        Quaterniond orient = carriage.orientationTo(tangent);

        // The same local point the rail snap puts on the rail, so the seated body does not jump
        // once it runs.
        Vector3d anchor = RailSnap.glueAnchorLocal(sub, car);
        // The anchor falls back from the glue anchor to the bogey anchor, and then to the body's
        // rotation point.
        if (anchor == null) anchor = TrainRailAdvance.bogeyAnchorLocal(sub, car);
        if (anchor == null) anchor = new Vector3d(sub.logicalPose().rotationPoint());
        Vector3d refFwd = carriage.referenceForward().normalize();
        BlockPos plot = sub.getPlot().getCenterBlock();
        List<SableTrain.Bogey> bogeys = new ArrayList<>();
        for (SableTrain.Bogey bogey : car.bogeys()) {
            BlockPos at = plot.offset(bogey.localPos());
            // along is the distance of the bogey block's centre from the anchor, measured along
            // the local forward. Example: with the anchor at plot x 10.5, a bogey block at x 14
            // and forward +X, along is 14.5 - 10.5 = 4.
            double along = new Vector3d(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5).sub(anchor).dot(refFwd);
            // Each bogey rail is seeded from the span's seed point on its graph, offset by along
            // times sign. A fresh seat, or a bogey with no rail, uses a one-block span; otherwise
            // the bogey keeps its old spacing.
            RailCarriage rail = RailCarriage.seededAt(carriage.seedPoint(), carriage.graph(), upNormal,
                    fresh || bogey.rail() == null ? BOGEY_SPAN : bogey.rail().bogeySpacing(), along * sign);
            // If any one bogey cannot be seated, the whole pose is void.
            if (rail == null) return null;
            // Each bogey's independent flag carries over to its new rail.
            if (bogey.rail() != null) rail.setIndependent(bogey.rail().isIndependent());
            bogeys.add(new SableTrain.Bogey(bogey.localPos(), rail));
        }
        Vector3d center = carriage.center();
        // Without a span centre the pose still carries the orientation and the rails but no
        // origin, and seatCarAt refuses such a pose.
        if (center == null) return new SeatPose(null, orient, carriage, bogeys);
        // The origin puts the anchor on the span centre: the anchor's offset from the rotation
        // point is rotated by the new orientation and subtracted from the centre. Example: an
        // offset of (2, 0, 0) under the identity and a centre of (10, 64, 5) give an origin of (8,
        // 64, 5).
        Vector3d offset = orient.transform(new Vector3d(anchor).sub(sub.logicalPose().rotationPoint()));
        return new SeatPose(new Vector3d(center).sub(offset), orient, carriage, bogeys);
    }

    /**
     * Seats the car on the rail at a location: its pose written and its rails replaced. A
     * {@code rerail} keeps its speed and puts it back on track; otherwise it starts still. With
     * {@code announce} the new seat is saved and sent to clients.
     */
    public static boolean seatCarAt(ServerLevel level, SableTrain train, TrackGraphLocation location, Vec3 upNormal,
                                    Vec3 facing, boolean rerail, boolean announce) {
        // A rerail keeps the bogeys' existing spacings, while a relocation seats them anew with
        // one-block spans.
        SeatPose pose = seatPoseAt(level, train, location, upNormal, facing, !rerail);
        ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
        // Nothing is written unless the pose, its origin and the body all exist, so a failure
        // leaves both the body and the train unchanged.
        if (pose == null || pose.origin() == null || sub == null) return false;
        // The body is moved before the train takes its new rails.
        writePose(level, sub, pose.origin(), pose.orient());
        if (rerail) {
            // Rerailing also clears the off-track bogeys and the derailed state; relocating only
            // swaps the rails. Each path fires its own event.
            train.reseat(pose.carriage(), pose.bogeys());
            train.clearOffTrackBogeys();
            train.setDerailed(false, null);
            CartLifecycle.fire(train, CartEvent.REERAILED);
        } else {
            train.relocate(pose.carriage(), pose.bogeys());
            CartLifecycle.fire(train, CartEvent.RELOCATED);
        }
        if (announce) {
            SableTrainPersistence.persist(train);
            SableTrainSyncPacket.broadcast(train);
        }
        return true;
    }

    /** Sets a body's pose, in its record and in the physics pipeline. */
    public static void writePose(ServerLevel level, ServerSubLevel sub, Vector3d position, Quaterniond orientation) {
        // The logical pose's position and orientation are overwritten in place. When the level has
        // a physics system, the pipeline is teleported as well, so the two agree.
        sub.logicalPose().position().set(position);
        sub.logicalPose().orientation().set(orientation);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (system != null) system.getPipeline().teleport(sub, position, orientation);
    }

    /**
     * Rebuilds the car's rails from the track under its bogeys where the body stands, keeping its
     * speed. False when no bogey finds rail.
     */
    public static boolean reseatOnRail(SableTrain train, ServerSubLevel sub) {
        SableTrain.Car car = train.car();
        List<net.minecraft.core.BlockPos> offTrack = new ArrayList<>();
        // The scan uses the body's current facing and is handed the car's current carriage, the
        // train and the body, unlike the fresh build in seatCar.
        SableTrain.Car rebuilt = SubLevelSplitWatcher.buildCarFromSubLevelScan(train.level(), sub,
                currentFacing(sub, car), new ArrayList<>(), car.carriage(), train, sub, offTrack);
        // No rebuilt carriage means no bogey found rail, and the train is then left as it was.
        if (rebuilt == null || rebuilt.carriage() == null) return false;
        // Only the rails are swapped; the pose is not written, and the record is saved but not
        // broadcast.
        train.reseat(rebuilt.carriage(), rebuilt.bogeys());
        CartLifecycle.fire(train, CartEvent.RESEATED_IN_PLACE);
        SableTrainPersistence.persist(train);
        return true;
    }

    /** Whether track still lies under any bogey that is on the rail. */
    public static boolean trackUnderRailedBogey(SableTrain train, ServerSubLevel sub) {
        Vec3 fwd = currentFacing(sub, train.car());
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            // Bogeys already marked off track are skipped, so a car with no bogey left on the rail
            // always gives false.
            if (train.isBogeyOffTrack(bogey.localPos())) continue;
            if (railUnderBogey(train.level(), sub, bogey, fwd) != null) return true;
        }
        return false;
    }

    /**
     * The rail a bogey could be seated on: the track under it, moved along to the bogey, when it
     * lies within {@code maxGap} of it. Null otherwise.
     */
    @Nullable
    public static RailCarriage acceptableSeatFor(ServerLevel level, ServerSubLevel sub, SableTrain.Bogey bogey, Vec3 fwd,
                                                 @Nullable Predicate<TrackMaterial> fit, double maxGap) {
        Vector3d world = SubLevelData.worldOfOffset(sub, bogey.localPos());
        TrackHit hit = findRailBelow(level, BlockPos.containing(world.x, world.y, world.z), fwd, true,
                fit != null ? fit : fitOf(sub, bogey));
        RailCarriage rail = hit == null ? null : RailCarriage.at(hit.location(), hit.upNormal(), BOGEY_SPAN, 0.0);
        if (rail == null) return null;
        Vector3d c = rail.center();
        Vec3 f = rail.forward();
        if (c == null) return null;
        // ds is the bogey's horizontal offset from the rail centre, measured along the rail's
        // forward and ignoring height.
        double ds = (world.x - c.x) * f.x + (world.z - c.z) * f.z;
        // Offsets of 0.001 or less are left alone. A larger offset runs the rail for one tick at
        // speed ds and then stops it, to slide the rail centre along the track towards the bogey.
        // Example: a bogey 0.6 ahead gives one tick at speed 0.6.
        if (Math.abs(ds) > 1.0e-3) {
            rail.setSpeed(ds);
            rail.tick();
            rail.setSpeed(0.0);
        }
        c = rail.center();
        // What remains is the horizontal gap to the moved centre. With maxGap 0.5, a bogey 0.4
        // from the rail is accepted and one 0.7 away is rejected.
        double gap = Math.hypot(world.x - c.x, world.z - c.z);
        return gap <= maxGap ? rail : null;
    }

    /** Every bogey's seat on the track under it; null when any bogey has none. */
    @Nullable
    public static List<BogeySeat> bogeySeats(ServerLevel level, ServerSubLevel sub, SableTrain train) {
        Vec3 fwd = currentFacing(sub, train.car());
        List<BogeySeat> out = new ArrayList<>();
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            Vector3d world = SubLevelData.worldOfOffset(sub, bogey.localPos());
            TrackHit hit = findRailBelow(level, BlockPos.containing(world.x, world.y, world.z), fwd, true,
                    fitOf(sub, bogey));
            RailCarriage rail = hit == null ? null : RailCarriage.at(hit.location(), hit.upNormal(), BOGEY_SPAN, 0.0);
            // A single bogey without rail makes the whole result null, so callers get a seat for
            // every bogey or none at all.
            if (rail == null) return null;
            out.add(new BogeySeat(bogey, hit, rail, world));
        }
        return out;
    }

    /** Puts back on the rail each off-track bogey whose cooldown passed and that has rail under it. */
    public static boolean tryRerailOffTrackBogeys(SableTrain train) {
        // Nothing is done without an off-track bogey, a car and a live body.
        if (!train.hasOffTrackBogey() || train.car() == null) return false;
        ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null) return false;
        Vec3 fwd = currentFacing(sub, train.car());
        // Changes go into a copy of the bogey list and are committed once with setBogeys, so the
        // train's own list is not altered while it is walked.
        List<SableTrain.Bogey> bogeys = new ArrayList<>(train.car().bogeys());
        boolean any = false;
        for (int i = 0; i < bogeys.size(); i++) {
            SableTrain.Bogey bogey = bogeys.get(i);
            // Only bogeys marked off track whose readiness check passes, with 20 passed in, are
            // tried.
            if (!train.isBogeyOffTrack(bogey.localPos()) || !train.bogeyRerailReady(bogey.localPos(), 20)) continue;
            // Rail must be found with the bogey's own fit and must lie no more than 0.5 beside the
            // bogey.
            RailCarriage rail = acceptableSeatFor(train.level(), sub, bogey, fwd, null, 0.5);
            // A seat whose span reaches a track end leaves the bogey's wheels over no rail.
            if (rail == null || rail.railheadWithin(1.0e-3)) continue;
            if (bogey.rail() != null) rail.setIndependent(bogey.rail().isIndependent());
            bogeys.set(i, new SableTrain.Bogey(bogey.localPos(), rail));
            train.clearOffTrackBogey(bogey.localPos());
            any = true;
        }
        // The train is saved only when at least one bogey was put back, and nothing is broadcast
        // here.
        if (any) {
            train.setBogeys(bogeys);
            SableTrainPersistence.persist(train);
        }
        return any;
    }

    // ── looked-at picks ────────────────────────────────────────────────────────

    /** The train whose body lies nearest the player's look ray, within reach. */
    @Nullable
    public static SableTrain pickLookedAtTrain(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        SableTrain best = null;
        double bestAlong = Double.MAX_VALUE;
        for (SableTrain train : SableTrainRegistry.all()) {
            if (train.level() != player.serverLevel() || train.car() == null) continue;
            ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
            if (sub == null) continue;
            Vector3d c = bogeyAnchorWorld(sub, train.car());
            // to runs from the eye to the body's bogey anchor. along is how far the anchor lies
            // down the look ray, and miss is its perpendicular distance from the ray.
            Vec3 to = new Vec3(c.x, c.y, c.z).subtract(eye);
            double along = to.dot(look);
            // Bodies behind the eye or beyond PICK_RANGE are skipped.
            if (along < 0 || along > PICK_RANGE) continue;
            double miss = to.subtract(look.scale(along)).length();
            // The radius is the larger of PICK_RADIUS and the train's half length, so long trains
            // are easier to hit. Example: an anchor 10 ahead and 2 to the side gives along 10 and
            // miss 2, a hit at radius 3.
            double radius = Math.max(PICK_RADIUS, train.extent() == null ? 0 : train.extent().halfLength());
            // Among the hits, the one nearest along the ray wins, not the one nearest to the ray.
            if (miss <= radius && along < bestAlong) {
                bestAlong = along;
                best = train;
            }
        }
        return best;
    }

    /** The train a command's player looks at; from the console, the train built last. */
    @Nullable
    public static SableTrain pickCommandTrain(CommandSourceStack source) {
        // Any source that is not a player gets the train stored in lastTrainId.
        return source.getEntity() instanceof ServerPlayer player
                ? pickLookedAtTrain(player)
                : SableTrainRegistry.get(lastTrainId);
    }

    /** Derails the looked-at train; the command result. */
    public static int derailLookedAt(ServerPlayer player) {
        // The command result is 1 on success and 0 when no train is looked at.
        SableTrain train = pickLookedAtTrain(player);
        if (train == null) {
            player.sendSystemMessage(Component.literal("No Sable train in sight"));
            return 0;
        }
        train.setDerailed(true, DerailReason.COMMAND);
        player.sendSystemMessage(Component.literal("Derailed " + train.name()));
        return 1;
    }

    /** The rail the player looks at, or null. */
    @Nullable
    public static RailSeat lookedAtRailSeat(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The ray reaches PICK_RANGE blocks, hits block outlines and ignores fluids.
        BlockHitResult hit = player.level().clip(new ClipContext(eye, eye.add(look.scale(PICK_RANGE)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        // The search begins one block above the block hit, so hitting either the track itself or
        // the block right under it finds rail; neighbouring columns are searched too.
        TrackHit rail = findRailBelow(player.serverLevel(), hit.getBlockPos().above(), look, true, BogeyTrackFit.ANY);
        return rail == null ? null : new RailSeat(rail.location(), rail.upNormal(), look);
    }

    /** Whether a relocation target lies within the player's reach. */
    public static boolean withinRelocateReach(ServerPlayer player, BlockPos target) {
        // Distance is measured from the player's position to the centre of the target block.
        return player.position().distanceTo(Vec3.atCenterOf(target)) <= RELOCATE_REACH;
    }

    /**
     * Whether moving the chain of {@code subLevelId} onto the picked rail would put a car on
     * another train.
     */
    public static boolean relocationBlockedByTrain(ServerPlayer player, UUID subLevelId, RailPick pick, Vec3 look) {
        ServerLevel level = player.serverLevel();
        // The head rail is found from the block above the pick, as in lookedAtRailSeat. No rail,
        // or no room on the track for the whole chain, reports not blocked.
        TrackHit head = findRailBelow(level, pick.pos().above(), look, true, BogeyTrackFit.ANY);
        if (head == null) return false;
        List<SableTrain> chain = chainCars(level, subLevelId);
        List<TrackGraphLocation> spots = chainSpots(chain, head.location(), head.upNormal(), look);
        if (spots == null) return false;
        for (TrackGraphLocation spot : spots) {
            // Each spot's centre comes from a one-block span placed there, and spots without a
            // centre are skipped.
            RailCarriage at = RailCarriage.at(spot, head.upNormal(), BOGEY_SPAN, 0.0);
            Vector3d c = at == null ? null : at.center();
            if (c == null) continue;
            for (SableTrain other : SableTrainRegistry.all()) {
                // Trains of the moving chain itself, trains in other levels and trains without a
                // car never block.
                if (chain.contains(other) || other.level() != level || other.car() == null) continue;
                ServerSubLevel sub = SubLevelData.resolve(level, other.car().subLevelId());
                // A car blocks when its bogey anchor lies within BLOCK_RADIUS of any spot centre,
                // and the first such car ends the check.
                if (sub != null && bogeyAnchorWorld(sub, other.car()).distance(c) < BLOCK_RADIUS) return true;
            }
        }
        return false;
    }

    // ── stations ───────────────────────────────────────────────────────────────

    /** A train stopped at the station, or null. */
    @Nullable
    public static SableTrain findParkedTrain(ServerLevel level, GlobalStation station) {
        // The first registered train in this level that is STOPPED at the same station is
        // returned.
        for (SableTrain train : SableTrainRegistry.all()) {
            if (train.level() == level && train.stationState() == SableTrain.StationState.STOPPED
                    && TrainStations.sameStation(train.stoppedAt(), station))
                return train;
        }
        return null;
    }

    /** The station block at {@code stationPos} while it holds a station, or null. */
    @Nullable
    public static StationBlockEntity stationAt(ServerLevel level, BlockPos stationPos) {
        // A station block entity whose station is not set counts as no station.
        return level.getBlockEntity(stationPos) instanceof StationBlockEntity be && be.getStation() != null ? be : null;
    }

    /** A train stopped at the station of the block at {@code stationPos}, or null. */
    @Nullable
    public static SableTrain findParkedTrainAt(ServerLevel level, BlockPos stationPos) {
        StationBlockEntity station = stationAt(level, stationPos);
        return station == null ? null : findParkedTrain(level, station.getStation());
    }

    /** The nearest train bound for or in sight of the station, or null. */
    @Nullable
    public static SableTrain findApproachingTrain(ServerLevel level, GlobalStation station) {
        SableTrain best = null;
        double bestGap = Double.MAX_VALUE;
        for (SableTrain train : SableTrainRegistry.all()) {
            // Stopped trains are left out, and the remaining trains are compared by
            // approachDistance.
            if (train.level() != level || train.stationState() == SableTrain.StationState.STOPPED) continue;
            double gap = approachDistance(train, station);
            // The strict comparison against a starting value of MAX_VALUE means a train that
            // neither heads for nor sees the station is never picked.
            if (gap < bestGap) {
                bestGap = gap;
                best = train;
            }
        }
        return best;
    }

    /** How far a train is from the station it heads for or sees; MAX_VALUE when neither. */
    public static double approachDistance(@Nullable SableTrain train, GlobalStation station) {
        if (train == null) return Double.MAX_VALUE;
        // A train heading for the station reports its distance to it even when it also sees it;
        // the sighted distance is used only otherwise.
        if (TrainStations.sameStation(train.currentStation(), station)) return train.distanceToStation();
        if (TrainStations.sameStation(train.sightedStation(), station)) return train.sightedDistance();
        return Double.MAX_VALUE;
    }

    /** The station screen's carriage strip: a leading 0, then each car's length in blocks. */
    public static List<Integer> consistCarriageIcons(ServerLevel level, SableTrain train) {
        List<Integer> out = new ArrayList<>();
        out.add(0);
        for (SableTrain car : chainCars(level, train.car().subLevelId()))
            out.add(Math.max(1, (int) Math.round(TrainLength.carLength(level, car))));
        return out;
    }

    /** Colours and marks the train parked at a station, as the station screen asked. */
    public static void setTrainStyleFromStation(ServerPlayer player, BlockPos stationPos, int mapColorIndex,
                                                String iconType) {
        ServerLevel level = player.serverLevel();
        SableTrain parked = findParkedTrainAt(level, stationPos);
        // Without a parked train, nothing changes and nothing is logged.
        if (parked == null) return;
        // Every car of the parked train's chain takes the colour and the icon, and each car is
        // saved and sent.
        for (SableTrain car : chainCars(level, parked.car().subLevelId())) {
            car.setMapColorIndex(mapColorIndex);
            car.setIconType(iconType);
            SableTrainPersistence.persist(car);
            SableTrainSyncPacket.broadcast(car);
        }
        LoconauticsConstants.LOGGER.info("[sabletrain] {} restyled train {} at {}", player.getGameProfile().getName(),
                parked.name(), stationPos);
    }
}
