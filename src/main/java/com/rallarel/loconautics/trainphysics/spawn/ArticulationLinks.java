package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.mixin.sable.swivel.SwivelBearingAccessor;
import com.rallarel.loconautics.mixin.sable.swivel.SwivelPlateAccessor;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.coupling.BlockEntityCouplingProvider;
import com.rallarel.loconautics.trainphysics.coupling.TwistLink;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Rebuilds the swivel-bearing hinges between train cars built from separate carriages.
 *
 * <p>For each hinge whose two carriages were both built, the bearing's plate is placed in the
 * plate's car, the bearing is marked assembled and pointed at that car, and its constraint is
 * rebuilt again after a settle delay. Also suspends, resumes and releases the hinges of existing
 * train cars.</p>
 */
public final class ArticulationLinks {

    // Ticks to wait after linking before the bearing's constraint is rebuilt once more.
    private static final int SETTLE_TICKS = 40;

    // A hinge found between two carriages before they are built.
    public record Hinge(
            BlockPos bearing, BlockPos front, Direction facing,
            Set<BlockPos> bearingSide, Set<BlockPos> plateSide) {}

    // A car built for one carriage, with the world cell its plot center corresponds to.
    public record BuiltCar(SableTrain.Car car, BlockPos anchor) {}

    private ArticulationLinks() {}

    // Registers the coupling providers for swivel bearings and their plates. A bearing links trains
    // only once it is assembled; a plate links through its parent's sub-level id.
    public static void registerProviders() {
        // The bearing side only counts as coupled once assembled; an unassembled bearing has no
        // partner car yet.
        TrainConsist.registerProvider(
                new BlockEntityCouplingProvider<SwivelBearingBlockEntity>(
                        SwivelBearingBlockEntity.class,
                        be -> trainCar(be.getSubLevelID()),
                        SwivelBearingBlockEntity::isAssembled)
                        .twist(ArticulationLinks::twistLink));
        // A plate always counts as coupled and links through its parent's sub-level id. Ids that
        // are not registered train cars come back null, as for bearings.
        TrainConsist.registerProvider(
                new BlockEntityCouplingProvider<SwivelBearingPlateBlockEntity>(
                        SwivelBearingPlateBlockEntity.class,
                        be -> trainCar(((SwivelPlateAccessor) be).loconautics$getParentSubLevelId()),
                        be -> true));
    }

    /**
     * This bearing's twist link: the hinge point on each side and the bearing's facing as the axis.
     * Null when the bearing points at no train car or has no plate.
     */
    @Nullable
    static TwistLink twistLink(ServerSubLevel own, SwivelBearingBlockEntity bearing) {
        // After linking, a bearing's sub-level id names the plate's car rather than its own, so
        // this is the partner car.
        UUID plateSub = trainCar(bearing.getSubLevelID());
        BlockPos platePos = bearing.getPlatePos();
        if (plateSub == null || platePos == null) {
            return null;
        }
        Direction facing = bearing.getBlockState().getValue(SwivelBearingBlock.FACING);
        // Each hinge point is the centre of the cell in front of the block, in its own car's plot.
        // A bearing at (10,64,5) facing east gives (11.5,64.5,5.5).
        var hingeA = bearing.getBlockPos().relative(facing).getCenter();
        var hingeB = platePos.relative(facing).getCenter();
        // The axis is the facing as a unit step: EAST gives (1,0,0), UP gives (0,1,0).
        return new TwistLink(
                own.getUniqueId(), new Vector3d(hingeA.x, hingeA.y, hingeA.z),
                plateSub, new Vector3d(hingeB.x, hingeB.y, hingeB.z),
                TwistLink.Kind.SWIVEL, 1.0, new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ()));
    }

    // The sub-level as a train-car id, or null when it is not a registered train car.
    private static UUID trainCar(@Nullable UUID subLevelId) {
        // Ids of sub-levels that are not registered trains collapse to null, so callers treat such
        // bearings as not linked.
        return subLevelId != null && SableTrainRegistry.bySubLevel(subLevelId) != null ? subLevelId : null;
    }

    // True when either of the two neighbouring cells is an unassembled swivel bearing facing the
    // other one: the gap between them is a hinge.
    static boolean isHinge(BlockState faced, BlockState now, Direction from) {
        // The two checks use opposite directions, so a hinge is found whichever of the two cells
        // holds the bearing.
        return facesAcross(faced, from) || facesAcross(now, from.getOpposite());
    }

    private static boolean facesAcross(BlockState state, Direction towards) {
        // An assembled bearing already has its plate and link, so it no longer marks an open
        // hinge.
        return state.getBlock() instanceof SwivelBearingBlock
                && !state.getValue(SwivelBearingBlock.ASSEMBLED)
                && state.getValue(SwivelBearingBlock.FACING) == towards;
    }

    /**
     * Folds the unclaimed solid cells in front of each unassembled swivel bearing into the carriage
     * holding that bearing, flood-filling from the bearing's front cell. Bearings found in the added
     * cells are followed in turn.
     */
    static void absorbBogeylessFronts(ServerLevel level, List<Set<BlockPos>> carriages, Set<BlockPos> claimed,
                                      AABB scan, List<AABB> honeyGlue) {
        for (Set<BlockPos> cluster : carriages) {
            // A cluster can yield several bearings, and each may walk fresh cells that bring in more.
            Deque<BlockPos> bearings = new ArrayDeque<>(bearingsIn(level, cluster));
            while (!bearings.isEmpty()) {
                BlockPos bearing = bearings.poll();
                BlockPos front = bearing.relative(level.getBlockState(bearing).getValue(SwivelBearingBlock.FACING));
                // A claimed front already belongs to a carriage and is left alone. Each flood fill
                // also claims what it adds, so every front is absorbed at most once and the queue
                // runs dry.
                if (!claimed.contains(front) && scan.contains(Vec3.atCenterOf(front))) {
                    BlockState frontState = level.getBlockState(front);
                    // Air, track and blocks that need not move stay in the world and are not
                    // pulled into the carriage.
                    if (!frontState.isAir() && !(frontState.getBlock() instanceof ITrackBlock)
                            && BlockMovementChecks.isMovementNecessary(frontState, level, front)) {
                        Set<BlockPos> extra = StationAssembly.floodFillCarriage(level, front, scan, claimed, honeyGlue);
                        // Claim the cells before queueing more bearings, so later flood fills
                        // cannot take them again.
                        claimed.addAll(extra);
                        cluster.addAll(extra);
                        // Only bearings in the new cells are queued; those already in the cluster
                        // were queued at the start.
                        bearingsIn(level, extra).forEach(bearings::add);
                    }
                }
            }
        }
    }

    // The unassembled swivel bearings in a cluster, the only blocks that mark a hinge face.
    private static List<BlockPos> bearingsIn(ServerLevel level, Set<BlockPos> cluster) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : cluster) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof SwivelBearingBlock && !state.getValue(SwivelBearingBlock.ASSEMBLED)) {
                out.add(pos);
            }
        }
        return out;
    }

    /**
     * Every hinge between carriages: an unassembled swivel bearing in one carriage whose front cell
     * belongs to a different carriage.
     */
    static List<Hinge> collect(ServerLevel level, List<Set<BlockPos>> carriages) {
        List<Hinge> out = new ArrayList<>();
        for (Set<BlockPos> cluster : carriages) {
            for (BlockPos bearing : bearingsIn(level, cluster)) {
                Direction facing = level.getBlockState(bearing).getValue(SwivelBearingBlock.FACING);
                BlockPos plate = bearing.relative(facing);
                Set<BlockPos> other = StationAssembly.carriageContaining(carriages, plate);
                // A null front touches no carriage, and a front in the same carriage is an
                // internal bearing; neither is a hinge.
                if (other != null && other != cluster) {
                    out.add(new Hinge(bearing, plate, facing, cluster, other));
                }
            }
        }
        return out;
    }

    // A linked swivel bearing whose constraint is rebuilt again once its due tick is reached.
    private record Relink(ServerLevel level, UUID bearingSub, UUID plateSub, BlockPos bearingPlot, long dueTick) {}

    // Bearings waiting for their delayed constraint rebuild.
    private static final List<Relink> RELINKS = new ArrayList<>();

    // Every restored hinge, checked periodically until its sub-levels or bearing are gone.
    private record Tracked(ServerLevel level, UUID bearingSub, UUID plateSub, BlockPos bearingPlot) {}
    private static final List<Tracked> TRACKED = new ArrayList<>();

    /**
     * Links every hinge whose two cars were both built, and schedules a second constraint build for
     * each linked bearing after the settle delay.
     */
    static void linkAll(ServerLevel level, List<Hinge> hinges, Map<Set<BlockPos>, BuiltCar> built) {
        for (Hinge hinge : hinges) {
            // The lookup uses Set equality, so a carriage set must hold the same cells as when it
            // was put in the map.
            BuiltCar bearingCar = built.get(hinge.bearingSide());
            BuiltCar plateCar = built.get(hinge.plateSide());
            if (bearingCar == null || plateCar == null) {
                continue; // one end missing: there is no second sub-level to link the bearing to
            }
            BlockPos bearingPlot = link(level, hinge, bearingCar, plateCar);
            if (bearingPlot != null) {
                // Only hinges that actually linked are tracked and scheduled.
                TRACKED.add(new Tracked(level, bearingCar.car().subLevelId(), plateCar.car().subLevelId(), bearingPlot));
                // Linked on tick 1000, the rebuild falls due on tick 1040.
                RELINKS.add(new Relink(level, bearingCar.car().subLevelId(), plateCar.car().subLevelId(),
                        bearingPlot, level.getServer().getTickCount() + SETTLE_TICKS));
            }
        }
    }

    /**
     * Rebuilds the constraint of each scheduled bearing whose due tick has passed, provided both
     * cars are still registered trains and the plate's sub-level resolves.
     */
    public static void processPending(MinecraftServer server) {
        // Runs before the early return, so tracked hinges are still pruned when nothing is
        // scheduled.
        diagnose(server);
        if (RELINKS.isEmpty()) {
            return;
        }
        Iterator<Relink> it = RELINKS.iterator();
        while (it.hasNext()) {
            Relink r = it.next();
            if (server.getTickCount() < r.dueTick()) {
                continue; // trains still settling
            }
            // Removed before the checks, so each rebuild is tried once; a failed check drops it
            // for good.
            it.remove();
            ServerSubLevel plateSub = SubLevelData.resolve(r.level(), r.plateSub());
            // Do not bind the swivel to a partner that is no longer a registered train.
            boolean bothAlive = SableTrainRegistry.bySubLevel(r.bearingSub()) != null
                    && SableTrainRegistry.bySubLevel(r.plateSub()) != null
                    && plateSub != null;
            // The bearing may have been unlinked or broken while waiting. Only a still-assembled
            // one is bound again.
            if (bothAlive && r.level().getBlockEntity(r.bearingPlot()) instanceof SwivelBearingBlockEntity bearing
                    && bearing.isAssembled()) {
                bearing.reattachConstraint(plateSub, true);
            }
        }
    }

    // The sub-level's heading about the world vertical, as a yaw in degrees. Only takes an x and a z.
    private static double yawOf(ServerSubLevel sub) {
        // Rotates the local +Z axis into the world. atan2(x, z) gives 0° for (0,0,1) and 90° for
        // (1,0,0); the vertical part is ignored.
        Vector3d forward = sub.logicalPose().orientation()
                .transform(new Vector3d(0, 0, 1));
        return Math.toDegrees(Math.atan2(forward.x, forward.z));
    }

    /**
     * Every 10 ticks, walks the tracked hinges and drops those whose sub-levels, bearing or plate
     * are gone. For the rest it measures the gap across the hinge and the relative yaw of the cars.
     */
    private static void diagnose(MinecraftServer server) {
        // Runs only on ticks that are multiples of 10.
        if (TRACKED.isEmpty() || server.getTickCount() % 10 != 0) {
            return;
        }
        Iterator<Tracked> it = TRACKED.iterator();
        while (it.hasNext()) {
            Tracked t = it.next();
            ServerSubLevel a = SubLevelData.resolve(t.level(), t.bearingSub());
            ServerSubLevel b = SubLevelData.resolve(t.level(), t.plateSub());
            if (a == null || b == null
                    || !(t.level().getBlockEntity(t.bearingPlot()) instanceof SwivelBearingBlockEntity bearing)
                    || !bearing.isAssembled() || bearing.getPlatePos() == null) {
                // A dropped hinge is never added back.
                it.remove();
                continue;
            }
            Direction facing = bearing.getBlockState().getValue(SwivelBearingBlock.FACING);
            // the hinge point as placed by the bearing's sub-level and by the plate's sub-level
            Vec3 bearingSays = a.logicalPose().transformPosition(
                    t.bearingPlot().relative(facing).getCenter());
            Vec3 plateIs = b.logicalPose().transformPosition(
                    bearing.getPlatePos().relative(facing).getCenter());
            double realGapMetres = bearingSays.distanceTo(plateIs);
            double yawA = yawOf(a);
            double yawB = yawOf(b);
            // Wrapped into [-180, 180): yaws of 170 and -170 give -20, not 340.
            double relYaw = Mth.wrapDegrees(yawA - yawB);
            // A hinge counts as active past 1° of relative yaw or 0.1 m of gap.
            boolean active = Math.abs(relYaw) > 1.0 || realGapMetres > 0.1;
            if (!active && server.getTickCount() % 100 != 0) {
                continue; // a quiet hinge is only looked at every 100 ticks
            }
            ((SwivelBearingAccessor) bearing).loconautics$getHandle();
            SableTrainRegistry.bySubLevel(t.bearingSub());
            SableTrainRegistry.bySubLevel(t.plateSub());
        }
    }

    // Rebuilds one hinge: place the plate, mark the bearing assembled, point its sub-level id at the
    // plate's car and build its constraint. Returns the bearing's plot cell on success, null when the
    // hinge could not be restored.
    private static BlockPos link(ServerLevel level, Hinge hinge, BuiltCar bearingCar, BuiltCar plateCar) {
        ServerSubLevel bearingSub = SubLevelData.resolve(level, bearingCar.car().subLevelId());
        ServerSubLevel plateSub = SubLevelData.resolve(level, plateCar.car().subLevelId());
        if (bearingSub == null || plateSub == null) {
            return null;
        }

        // Each carriage keeps its cells in its own plot, so a world cell maps to its plot cell
        // relative to that carriage's anchor. The plate takes the bearing's own cell in the plate's car.
        BlockPos bearingPlot = inPlot(bearingSub, bearingCar.anchor(), hinge.bearing());
        BlockPos platePlot = inPlot(plateSub, plateCar.anchor(), hinge.bearing());

        // The bearing must already stand in its own car's plot before anything is placed.
        if (!(level.getBlockEntity(bearingPlot) instanceof SwivelBearingBlockEntity)) {
            LoconauticsConstants.LOGGER.warn("[articulation] no swivel bearing at {} in its car, hinge skipped", bearingPlot);
            return null;
        }
        // Placing the plate over an occupied cell would destroy the block there.
        if (!level.getBlockState(platePlot).isAir()) {
            LoconauticsConstants.LOGGER.warn("[articulation] plate cell {} is taken, hinge skipped", platePlot);
            return null;
        }

        BlockState plateState = SimBlocks.SWIVEL_BEARING_LINK_BLOCK.getDefaultState()
                .setValue(SwivelBearingPlateBlock.FACING, hinge.facing());
        // The plate goes in before the bearing is marked assembled. If it fails to land, the
        // bearing is still unassembled.
        level.setBlockAndUpdate(platePlot, plateState);
        if (!(level.getBlockEntity(platePlot) instanceof SwivelBearingPlateBlockEntity)) {
            LoconauticsConstants.LOGGER.warn("[articulation] plate did not land at {} in car {}, hinge skipped",
                    platePlot, plateSub.getUniqueId());
            return null;
        }

        // ASSEMBLED is set only once the plate's block entity is confirmed.
        level.setBlockAndUpdate(bearingPlot,
                level.getBlockState(bearingPlot).setValue(SwivelBearingBlock.ASSEMBLED, true));

        // The block entity is fetched again after the state change instead of reusing the earlier
        // check.
        if (level.getBlockEntity(bearingPlot) instanceof SwivelBearingBlockEntity bearing) {
            // From here on the bearing's sub-level id names the plate's car. trainCar, hinged,
            // suspend, resume and unlink all read it that way.
            bearing.setSubLevelID(plateSub.getUniqueId());
            bearing.setPlatePos(platePlot);
            // Leave the swivel unlocked so the cars can turn against each other.
            ScrollValueBehaviour locking = bearing.getBehaviour(ScrollValueBehaviour.TYPE);
            if (locking != null) {
                // The setting is stored as the enum's ordinal.
                locking.setValue(SwivelBearingBlockEntity.LockingSetting.UNLOCKED_ALWAYS.ordinal());
            }
            // First constraint build now. linkAll schedules a second one after SETTLE_TICKS.
            bearing.reattachConstraint(plateSub, true);

            // Pushes the changed id, plate position and setting to clients.
            bearing.sendData();
            return bearingPlot;
        }
        return null;
    }

    // Maps a world cell into a car's plot, given the world cell that car's plot center stands for.
    private static BlockPos inPlot(ServerSubLevel sub, BlockPos anchor, BlockPos worldPos) {
        // World (105,64,20) with anchor (100,64,20) is local (5,0,0). With a plot centre of
        // (1000,70,-3000) that gives (1005,70,-3000).
        BlockPos local = worldPos.subtract(anchor);
        return local.offset(sub.getPlot().getCenterBlock());
    }

    /**
     * Whether an assembled swivel bearing already binds [a] and [b].
     *
     * <p>Direction is immaterial: a bearing binds its own plot's car to the plate's.</p>
     */
    public static boolean hinged(ServerLevel level, UUID a, UUID b) {
        // Tried both ways, since either car may hold the bearing.
        return linkedPartner(level, a, b) || linkedPartner(level, b, a);
    }

    // Whether an assembled swivel bearing in [bearingCar] points at [plateCar].
    private static boolean linkedPartner(ServerLevel level, UUID bearingCar, UUID plateCar) {
        ServerSubLevel sub = SubLevelData.resolve(level, bearingCar);
        if (sub == null) {
            return false;
        }
        for (SwivelBearingBlockEntity bearing : SubLevelBlocks.findAll(sub, SwivelBearingBlockEntity.class)) {
            if (bearing.isAssembled() && plateCar.equals(bearing.getSubLevelID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Suspends the given cars' hinges in place: removes the constraint handle of each assembled
     * swivel bearing that points at a train car, without touching its plate or its assembled flag.
     */
    public static void suspend(ServerLevel level, List<SableTrain> cars) {
        for (SableTrain car : cars) {
            ServerSubLevel sub = SubLevelData.resolve(level, car.car().subLevelId());
            if (sub == null) {
                continue;
            }
            for (SwivelBearingBlockEntity bearing : SubLevelBlocks.findAll(sub, SwivelBearingBlockEntity.class)) {
                // Plate and assembled flag are kept, so resume can rebuild the same constraint
                // later.
                if (bearing.isAssembled() && trainCar(bearing.getSubLevelID()) != null) {
                    ((SwivelBearingAccessor) bearing).loconautics$removeHandle();
                }
            }
        }
    }

    /**
     * Rebuilds the constraint of each assembled swivel bearing in the given cars that points at a
     * train car whose sub-level still resolves.
     */
    public static void resume(ServerLevel level, List<SableTrain> cars) {
        for (SableTrain car : cars) {
            ServerSubLevel sub = SubLevelData.resolve(level, car.car().subLevelId());
            if (sub == null) {
                continue;
            }
            for (SwivelBearingBlockEntity bearing : SubLevelBlocks.findAll(sub, SwivelBearingBlockEntity.class)) {
                // Bearings whose partner car no longer resolves are left without a constraint.
                if (bearing.isAssembled() && trainCar(bearing.getSubLevelID()) != null
                        && SubLevelData.resolve(level, bearing.getSubLevelID()) != null) {
                    bearing.reattachConstraint(SubLevelData.resolve(level, bearing.getSubLevelID()), true);
                }
            }
        }
    }

    /**
     * Drops every hinge touching this car: unlinks the car's own bearings, and the bearings whose
     * plates sit in this car.
     */
    public static void release(ServerLevel level, ServerSubLevel sub) {
        // unlink skips bearings that are unassembled or point at no train car.
        for (SwivelBearingBlockEntity bearing : SubLevelBlocks.findAll(sub, SwivelBearingBlockEntity.class)) {
            unlink(level, bearing);
        }
        // Reach the bearing that owns each plate in this car through the plate's back-reference.
        for (SwivelBearingPlateBlockEntity plate : SubLevelBlocks.findAll(sub, SwivelBearingPlateBlockEntity.class)) {
            // A bearing reached both through its own car and through its plate is unlinked only
            // once. After the first pass its sub-level id is null, so the second call returns
            // early.
            BlockPos parent = ((SwivelPlateAccessor) plate).loconautics$getParent();
            if (parent != null && level.getBlockEntity(parent) instanceof SwivelBearingBlockEntity bearing) {
                unlink(level, bearing);
            }
        }
    }

    // Drops an assembled bearing's constraint handle and its plate, then unassembles the bearing
    // and clears its sub-level id and plate position. Does nothing unless it points at a train car.
    private static void unlink(ServerLevel level, SwivelBearingBlockEntity bearing) {
        if (!bearing.isAssembled() || trainCar(bearing.getSubLevelID()) == null) {
            return;
        }
        ((SwivelBearingAccessor) bearing).loconautics$removeHandle();
        ((SwivelBearingAccessor) bearing).loconautics$destroyPlate();
        BlockPos bearingPos = bearing.getBlockPos();
        level.setBlockAndUpdate(bearingPos,
                level.getBlockState(bearingPos).setValue(SwivelBearingBlock.ASSEMBLED, false));
        // With the id cleared, trainCar yields null, so suspend, resume and unlink skip this
        // bearing from now on.
        bearing.setSubLevelID(null);
        bearing.setPlatePos(null);
        bearing.sendData();
    }
}
