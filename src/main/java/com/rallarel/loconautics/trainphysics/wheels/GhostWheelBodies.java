package com.rallarel.loconautics.trainphysics.wheels;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.sable.SableTeleportation;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.PoseTweak;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import com.rallarel.loconautics.trainphysics.spawn.WheelColliders;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.visual.BogeyYawVisual;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/** One real {@link ServerSubLevel} wheel body pinned under each bogey. */
public final class GhostWheelBodies
{
    /** Whether wheel bodies are enabled. */
    public static final boolean ENABLED = true;
    /**
     * Locking all three linear axes pins the wheel pivot to the car anchor. Only the angular swing
     * axes are given limits.
     */
    private static final List<ConstraintJointAxis> LOCKED_AXES = List.of(
            ConstraintJointAxis.LINEAR_X, ConstraintJointAxis.LINEAR_Y, ConstraintJointAxis.LINEAR_Z);

    /** The angular axes whose limits form the swing cone. */
    private static final ConstraintJointAxis[] SWING_AXES = {
            ConstraintJointAxis.ANGULAR_X,
            ConstraintJointAxis.ANGULAR_Y,
            ConstraintJointAxis.ANGULAR_Z
    };

    /**
     * A rig per bogey, identified by its car sub level and the bogey's plot-local position.
     */
    private record Key(UUID carSub, BlockPos bogeyLocal)
    {
    }

    /**
     * One rigged bogey: the wheel body and its joint, the pivot in car space, the car and wheel
     * orientations, rest facing and rest chord captured when the joint was built, and the limits
     * the rig currently uses.
     */
    private record Rig(UUID wheelSub, GenericConstraintHandle constraint, Vector3d pivotInCar,
                       ServerLevel level, Quaterniond carRest, Quaterniond wheelRest,
                       Vector3d restFacing, Quaterniond restChord, GhostWheelProfile.Limits limits)
    {
        /**
         * Only the limits change. The joint, pivot and rest frames carry over unchanged.
         */
        private Rig withLimits(GhostWheelProfile.Limits tuned)
        {
            return new Rig(wheelSub, constraint, pivotInCar, level, carRest, wheelRest,
                    restFacing, restChord, tuned);
        }
    }

    /** The bogey's current limits, read from its block state and bogey data via {@link GhostWheelProfiles}. */
    private static GhostWheelProfile.Limits limitsAt(ServerLevel level, BlockPos bogeyPos)
    {
        // Without a bogey block entity, the profile lookup receives null data.
        CompoundTag data = level.getBlockEntity(bogeyPos) instanceof AbstractBogeyBlockEntity be
                ? be.getBogeyData() : null;
        return GhostWheelProfiles.limitsOf(level.getBlockState(bogeyPos), data);
    }

    /** Bogeys whose swing cone is open: the wheel hangs free instead of riding the rail. */
    private static final Set<Key> DANGLING = new HashSet<>();
    private static final Map<Key, Rig> RIGS = new HashMap<>();
    /** Bogeys confirmed live this tick, so a rig whose bogey vanished can be swept away. */
    private static final Set<Key> SEEN = new HashSet<>();

    /** Sub levels owned as wheel bodies, so the orphan sweeps never delete them. */
    private static final Set<UUID> WHEEL_BODIES = new HashSet<>();

    /** Trains whose rigs were just torn down, counting the ticks before sync rebuilds them. */
    private static final Map<UUID, Integer> SETTLING = new HashMap<>();

    /** Sub levels that were added to a level, checked for orphaned wheel bodies on the next sweep. */
    private static final Map<UUID, ServerLevel> ARRIVED = new LinkedHashMap<>();

    /**
     * With 2, settling makes sync skip two calls: 2 becomes 1, then 1 is removed. The third call
     * rebuilds.
     */
    private static final int SETTLE_TICKS = 2;
    /** How much of the full swing cone closes per align call. */
    private static final double ALIGN_STEP = 0.25;

    /** Share of the car's per-bogey mass handed to the wheel pads. */
    private static final double PLATE_SHARE = 0.30;

    /** Bearing off the rail at which an aligning bogey counts as squared onto its chord, in degrees. */
    private static final double ALIGN_DONE_DEGREES = 4.0;
    /** Bogeys being eased back onto the rail, mapped to the fraction of the cone still open. */
    private static final Map<Key, Double> ALIGNING = new HashMap<>();
    /** The chord frame each aligning bogey is easing toward. */
    private static final Map<Key, Quaterniond> ALIGN_TARGET = new HashMap<>();
    /** A pose written for a wheel body that {@link #settleWheels} re-applies. */
    private record PlateHold(Vector3d position, Quaterniond orientation) { }
    /**
     * Keyed by wheel body id. Entries are removed by carryWheels and destroy.
     */
    private static final Map<UUID, PlateHold> PLATE_HOLD = new HashMap<>();
    /** Wheel bodies whose removal was deferred out of a removal callback, wiped on the next sweep. */
    private static final Map<UUID, ServerLevel> PENDING_WIPE = new LinkedHashMap<>();

    private GhostWheelBodies()
    {
    }

    /** Drops, rebuilds or re-seats the rigs as cart events arrive. */
    public static final CartStateStore STORE = new CartStateStore()
    {
        // RESEATED_IN_PLACE is tested before moved(), so that event only clears alignment and
        // keeps the rigs.
        @Override
        public void forget(SableTrain train, UUID subId, CartEvent event)
        {
            if (event == CartEvent.GHOSTED || event == CartEvent.REMOVED)
                GhostWheelBodies.releaseAll(train);
            else if (event == CartEvent.REERAILED)
                GhostWheelBodies.lockOnRerail(train);
            else if (event == CartEvent.RESEATED_IN_PLACE)
                GhostWheelBodies.clearAlign(train);
            else if (event.moved())
            {
                GhostWheelBodies.clearAlign(train);
                GhostWheelBodies.rebuild(train);
            }
        }

        @Override
        public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs)
        {
            // Only the settle delays are pruned here. Rigs of vanished trains are left for
            // sweepOrphans.
            GhostWheelBodies.SETTLING.keySet().retainAll(liveTrains);
        }

        @Override
        public String describe(UUID trainId, UUID subId)
        {
            long rigs = GhostWheelBodies.RIGS.keySet().stream().filter(key -> key.carSub().equals(subId)).count();
            long aligning = GhostWheelBodies.ALIGNING.keySet().stream().filter(key -> key.carSub().equals(subId))
                    .count();
            return rigs == 0L && aligning == 0L ? "" : "rigs=" + rigs + " aligning=" + aligning;
        }

        @Override
        public boolean clears(CartEvent event)
        {
            // These are the same events that make forget drop or rebuild the rigs.
            return event.moved() || event == CartEvent.GHOSTED || event == CartEvent.REMOVED;
        }
    };

    /** Pivot drift, in blocks, beyond which {@link #holdPivots} pulls a wheel body back onto its anchor. */
    private static final double PIVOT_SLIP_LIMIT = 0.35;

    /**
     * This resets all tracking, including WHEEL_BODIES. Any pad-only sub level still in the world
     * afterwards looks orphaned to purgeSaved and purgeArrivals.
     */
    public static void clear()
    {
        RIGS.clear();
        DANGLING.clear();
        ALIGNING.clear();
        ALIGN_TARGET.clear();
        PLATE_HOLD.clear();
        SEEN.clear();
        WHEEL_BODIES.clear();
        SETTLING.clear();
        ARRIVED.clear();
        PENDING_WIPE.clear();
    }

    /** @return whether {@code subLevelId} is a wheel body assembled here. */
    public static boolean isWheelBody(UUID subLevelId)
    {
        return WHEEL_BODIES.contains(subLevelId);
    }

    /** The wheel bodies currently hung off {@code carSubId}'s bogeys. */
    public static List<UUID> wheelBodiesOf(UUID carSubId)
    {
        List<UUID> bodies = new ArrayList<>();
        for (var entry : RIGS.entrySet())
            if (entry.getKey().carSub().equals(carSubId)) bodies.add(entry.getValue().wheelSub());
        return bodies;
    }

    /** The car sub level whose bogey carries {@code wheelSubId}, or null if it is no plate we hold. */
    public static UUID parentCarOf(UUID wheelSubId)
    {
        for (var entry : RIGS.entrySet())
            if (entry.getValue().wheelSub().equals(wheelSubId))
                return entry.getKey().carSub();
        return null;
    }

    /** @return {@code true} if we hold a rig for this plate and its cone is shut, riding the rail. */
    public static boolean isRailedPlate(UUID wheelSubId)
    {
        for (var entry : RIGS.entrySet())
            if (entry.getValue().wheelSub().equals(wheelSubId))
                return !DANGLING.contains(entry.getKey());
        return false;
    }

    /** Whether the sub level containing {@code pos} is a wheel body. */
    public static boolean isWheelBodyAt(ServerLevel level, BlockPos pos)
    {
        if (level == null || pos == null) return false;
        // Chunk coordinates of the block, x >> 4 and z >> 4.
        SubLevelAccess access = SableCompanion.INSTANCE.getContaining(level, pos.getX() >> 4, pos.getZ() >> 4);
        return access instanceof ServerSubLevel sub && isWheelBody(sub.getUniqueId());
    }

    public static void noteSubLevelAdded(SubLevel subLevel)
    {
        // Only server-side sub levels are tracked for the orphan check.
        if (subLevel instanceof ServerSubLevel sub)
            ARRIVED.put(sub.getUniqueId(), sub.getLevel());
    }

    /** Wipe the wheel bodies whose removal {@link #destroy} deferred. */
    private static void drainPendingWipes()
    {
        if (PENDING_WIPE.isEmpty()) return;
        // Copy, then clear. Wheel bodies queued by removal callbacks that fire during these wipes
        // go into the cleared map and wait for the next sweep.
        Map<UUID, ServerLevel> due = Map.copyOf(PENDING_WIPE);
        PENDING_WIPE.clear();
        for (var entry : due.entrySet())
        {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(entry.getValue());
            if (container != null
                    && container.getSubLevel(entry.getKey()) instanceof ServerSubLevel sub
                    && !sub.isRemoved())
                wipe(container, sub);
            // The id is forgotten even when the body was already gone.
            WHEEL_BODIES.remove(entry.getKey());
        }
    }

    /** Wipe newly added sub levels that hold only wheel pads and belong to no rig. */
    private static void purgeArrivals()
    {
        if (ARRIVED.isEmpty()) return;
        // Each arrival is checked once, against a copy. The map is cleared after the loop whatever
        // happened to each entry.
        for (var entry : Map.copyOf(ARRIVED).entrySet())
        {
            // Bodies owned by a live rig, or still waiting in PENDING_WIPE, are never purged.
            if (WHEEL_BODIES.contains(entry.getKey())) continue;
            ServerSubLevelContainer container = SubLevelContainer.getContainer(entry.getValue());
            if (container == null || !(container.getSubLevel(entry.getKey()) instanceof ServerSubLevel sub))
                continue;
            // Portal twins are never purged, even when they hold only pads.
            if (!sub.isRemoved() && !PortalTwins.isTwin(sub) && isOnlyWheelPads(sub))
            {
                wipe(container, sub);
                LoconauticsConstants.LOGGER.info("[ghostwheel] wiped orphaned wheel body {} that loaded with no bogey", entry.getKey());
            }
        }
        ARRIVED.clear();
    }

    /** Wipe a sub level: destroy its blocks, then remove it. */
    private static void wipe(ServerSubLevelContainer container, ServerSubLevel sub)
    {
        sub.getPlot().destroyAllBlocks();
        container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
    }

    /** Wipe untracked sub levels made only of wheel pads, left over from the last session. Twins are left alone. */
    public static void purgeSaved(ServerLevel level)
    {
        if (level == null) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        int wiped = 0;
        // Iterate a copy, since wipe removes sub levels from the container during the loop.
        for (SubLevelAccess access : List.copyOf(container.getAllSubLevels()))
        {
            if (access instanceof ServerSubLevel sub && !sub.isRemoved()
                    && !WHEEL_BODIES.contains(sub.getUniqueId())
                    && !PortalTwins.isTwin(sub) && isOnlyWheelPads(sub))
            {
                wipe(container, sub);
                wiped++;
            }
        }
        if (wiped > 0)
            LoconauticsConstants.LOGGER.info("[ghostwheel] wiped {} orphaned wheel body sub level(s) left over from the last session", wiped);
    }

    /** Whether the sub level holds at least one wheel pad and nothing but pads and air. */
    private static boolean isOnlyWheelPads(ServerSubLevel sub)
    {
        // A sub level with no blocks at all stays false, so an empty sub level is never taken for
        // a wheel body.
        boolean anyPad = false;
        for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks())
        {
            LevelChunk chunk = holder.getChunk();
            LevelChunkSection[] sections = chunk.getSections();
            for (int si = 0; si < chunk.getSectionsCount(); si++)
            {
                LevelChunkSection section = sections[si];
                // Null and all-air sections are skipped without reading their blocks.
                if (section == null || section.hasOnlyAir()) continue;
                for (int bx = 0; bx < 16; bx++)
                    for (int by = 0; by < 16; by++)
                        for (int bz = 0; bz < 16; bz++)
                        {
                            BlockState state = section.getBlockState(bx, by, bz);
                            if (state.isAir()) continue;
                            // Any block other than air or a pad disqualifies the sub level at
                            // once.
                            if (!WheelColliders.isPad(state)) return false;
                            anyPad = true;
                        }
            }
        }
        return anyPad;
    }

    /** Build or refresh the car's bogey rigs and set each one's dangle state from the train's plight. */
    public static void sync(SableTrain train)
    {
        ServerSubLevel carSub = resolveSub(train);
        SableTrain.Car car = train.car();
        if (carSub == null || car == null) return;

        if (settling(train)) return;

        // Anchor the car's rotation point before any rig is framed against it.
        SubLevelAssemblyUtil.anchorRotationPoint(carSub);

        UUID carId = carSub.getUniqueId();
        ServerLevel level = carSub.getLevel();
        for (SableTrain.Bogey bogey : car.bogeys())
        {
            Key key = new Key(carId, bogey.localPos());
            // The bogey's world position in the car's plot is the plot centre plus its local
            // offset.
            BlockPos bogeyPos = carSub.getPlot().getCenterBlock().offset(bogey.localPos()).immutable();

            // A destroyed bogey keeps no rig: its stale entry is swept as an orphan instead.
            if (!(level.getBlockState(bogeyPos).getBlock() instanceof AbstractBogeyBlock)) continue;
            // Only bogeys whose block is still a bogey are marked seen. Rigs of the rest are
            // destroyed by the next sweep.
            SEEN.add(key);

            Rig existing = RIGS.get(key);
            GhostWheelProfile.Limits wanted = limitsAt(level, bogeyPos);
            // A rig is reused only while both its joint and its wheel body survive.
            boolean usable = existing != null && existing.constraint().isValid()
                    && wheelAlive(level, existing);

            // Same plate size, other limits: retune the live rig in place.
            if (usable && !existing.limits().equals(wanted)
                    && existing.limits().along() == wanted.along())
                existing = retune(carSub, train, key, existing, wanted);

            // A different size means a different body: the old plate is destroyed and a new one
            // grown, with the old plate's orientation carried onto it.
            boolean regrow = usable && existing.limits().along() != wanted.along();
            // Read before destroy, since destroying the rig also removes the body this orientation
            // comes from.
            Quaterniond keptTurn = regrow ? plateOrientation(level, existing) : null;
            // A rig that is no longer usable, or that needs a new size, is torn down with its
            // dangle and align state.
            if (existing != null && (!usable || regrow))
            {
                destroy(level, existing);
                RIGS.remove(key);
                DANGLING.remove(key);
                ALIGNING.remove(key);
                existing = null;
            }

            if (existing == null)
            {
                attach(carSub, train, bogey, key);
                existing = RIGS.get(key);
                // Put the old plate's turn onto the new body before the dangle state is applied.
                if (existing != null && keptTurn != null) restoreTurn(existing, keptTurn);
            }
            // attach can fail without a rig (no chord, no pads, failed assembly or joint). The
            // next sync tries again.
            if (existing == null) continue;

            // The dangle state is derived afresh on every sync, from derailment and the bogey's
            // own track state.
            boolean dangle = train.isDerailed() || train.isBogeyOffTrack(bogey.localPos());
            setDangling(carSub, train, key, existing, dangle);
        }
    }

    /** Swap the rig's limits in place, reopening the cone with them if the bogey dangles and is not aligning. */
    private static Rig retune(ServerSubLevel carSub, SableTrain train, Key key, Rig rig,
            GhostWheelProfile.Limits wanted)
    {
        Rig tuned = rig.withLimits(wanted);
        RIGS.put(key, tuned);
        // An aligning bogey keeps its narrowed cone. Only a freely dangling one gets the new
        // limits at once.
        if (DANGLING.contains(key) && !ALIGNING.containsKey(key))
            openDangleCone(carSub, train, tuned);
        return tuned;
    }

    /** The plate's current world orientation, or null if its body is gone. */
    private static Quaterniond plateOrientation(ServerLevel level, Rig rig)
    {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null
                || !(container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel)
                || wheel.isRemoved())
            return null;
        // A copy, so later pose writes do not alter the kept turn.
        return new Quaterniond(wheel.logicalPose().orientation());
    }

    /**
     * Turn the freshly grown body to {@code turn} about its plot-block centre, so the pivot stays
     * put. Skipped when the resulting position is not finite.
     */
    private static void restoreTurn(Rig rig, Quaterniond turn)
    {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(rig.level());
        if (container == null
                || !(container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel)
                || wheel.isRemoved())
            return;
        BlockPos plot = wheel.getPlot().getCenterBlock();
        // This is the plot-block centre, the joint's wheel-side pivot, in world space. The arm is
        // its offset from the body's position in body space. Subtracting the turned arm keeps the
        // pivot fixed in the world.
        Vector3d pivotWorld = wheel.logicalPose().transformPosition(
                new Vector3d(plot.getX() + 0.5, plot.getY() + 0.5, plot.getZ() + 0.5), new Vector3d());
        Vector3d arm = new Quaterniond(wheel.logicalPose().orientation()).conjugate()
                .transform(new Vector3d(pivotWorld).sub(wheel.logicalPose().position()));
        Vector3d moved = new Vector3d(pivotWorld).sub(new Quaterniond(turn).transform(arm));
        if (!moved.isFinite()) return;
        SableTeleportation.writePose(rig.level(), wheel, moved, new Quaterniond(turn));
    }

    /** Live rig state for diagnostics. */
    public static String rigState(SableTrain train, BlockPos bogeyLocal)
    {
        ServerSubLevel carSub = resolveSub(train);
        if (carSub == null) return "nosub";
        Key key = new Key(carSub.getUniqueId(), bogeyLocal);
        Rig rig = RIGS.get(key);
        if (rig == null) return "norig";
        return "valid=" + rig.constraint().isValid()
                + ",wheel=" + wheelAlive(carSub.getLevel(), rig)
                + ",dangle=" + DANGLING.contains(key)
                + ",align=" + ALIGNING.get(key);
    }

    /** Whether the rig's wheel body still lives in its level; assumed alive when the level has no container. */
    private static boolean wheelAlive(ServerLevel level, Rig rig)
    {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Without a container the body cannot be looked up, so it is treated as alive.
        if (container == null) return true;
        return container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel && !wheel.isRemoved();
    }

    /** Count down the train's settle delay; true while it is still running. */
    private static boolean settling(SableTrain train)
    {
        Integer left = SETTLING.get(train.id());
        if (left == null) return false;
        // Counting down, for example 2 → 1 → removed, with true returned on each of those calls.
        if (left <= 1) SETTLING.remove(train.id());
        else SETTLING.put(train.id(), left - 1);
        return true;
    }

    /** Re-write every plate's pose: held plates to their held pose, the rest where they are. */
    public static void settleWheels(SableTrain train)
    {
        forEachPlate(train, (level, wheel) -> {
            PlateHold hold = PLATE_HOLD.get(wheel.getUniqueId());
            SableTeleportation.writePose(
                    level, wheel,
                    new Vector3d(hold == null ? wheel.logicalPose().position() : hold.position()),
                    new Quaterniond(hold == null
                            ? wheel.logicalPose().orientation()
                            : hold.orientation()));
        });
    }

    /**
     * Carry the plates rigidly along a car move from ({@code fromPos}, {@code fromQ}) to
     * ({@code toPos}, {@code toQ}). Aligning plates are reseated on their target chord instead.
     */
    public static void carryWheels(SableTrain train, Vector3d fromPos, Quaterniond fromQ,
            Vector3d toPos, Quaterniond toQ)
    {
        // This is the world-space delta rotation toQ·fromQ⁻¹. Pre-multiplying it turns each plate
        // by the same amount as the car.
        Quaterniond turn = new Quaterniond(toQ).mul(new Quaterniond(fromQ).conjugate()).normalize();
        // Every old hold is dropped first, so only plates reseated in this call are re-held by
        // settleWheels.
        forEachPlate(train, (level, wheel) -> PLATE_HOLD.remove(wheel.getUniqueId()));

        Set<UUID> held = holdAlignedPlates(train, toQ);
        forEachPlate(train, (level, wheel) -> {
            if (held.contains(wheel.getUniqueId())) return;
            // The position is first expressed in the old car frame, then placed in the new car
            // frame. This keeps each plate at the same offset from the car.
            Vector3d local = new Quaterniond(fromQ).conjugate()
                    .transform(new Vector3d(wheel.logicalPose().position()).sub(fromPos));
            Vector3d moved = new Quaterniond(toQ).transform(local).add(toPos);
            Quaterniond turned = new Quaterniond(turn)
                    .mul(wheel.logicalPose().orientation()).normalize();
            // A non-finite position must never reach the pipeline: the plate stays where it is.
            if (!moved.isFinite()) return;
            SableTeleportation.writePose(level, wheel, moved, turned);
        });
    }

    /**
     * Reseat every aligning plate on its target chord, turning it about its own pivot onto the
     * car's anchor, and hold it there. Returns the ids of the plates it held.
     */
    private static Set<UUID> holdAlignedPlates(SableTrain train, Quaterniond carQ)
    {
        Set<UUID> held = new HashSet<>();
        ServerSubLevel carSub = resolveSub(train);
        if (carSub == null || train.car() == null) return held;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(carSub.getLevel());
        if (container == null) return held;
        for (SableTrain.Bogey bogey : train.car().bogeys())
        {
            Key key = new Key(carSub.getUniqueId(), bogey.localPos());
            Rig rig = RIGS.get(key);
            // A stale ALIGN_TARGET is ignored unless the bogey is still listed in ALIGNING.
            Quaterniond target = ALIGNING.containsKey(key) ? ALIGN_TARGET.get(key) : null;
            if (rig == null || target == null || !rig.constraint().isValid()) continue;
            if (!(container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel)
                    || wheel.isRemoved()) continue;
            Vector3d anchor = carSub.logicalPose().transformPosition(
                    new Vector3d(pivotFor(carSub, train, rig.pivotInCar())), new Vector3d());
            // Turn the body about its own pivot and place that pivot on the car's anchor.
            BlockPos plot = wheel.getPlot().getCenterBlock();
            Quaterniond nowQ = new Quaterniond(wheel.logicalPose().orientation());
            // The orientation that lays the rest chord onto the target: frame 2 was built as
            // wheelRest⁻¹·restChord, so a wheel turned to target·restChord⁻¹·wheelRest carries
            // frame 2 exactly onto target.
            Quaterniond wanted = new Quaterniond(target)
                    .mul(new Quaterniond(rig.restChord()).conjugate()).mul(rig.wheelRest()).normalize();
            Vector3d pivot = wheel.logicalPose().transformPosition(
                    new Vector3d(plot.getX() + 0.5, plot.getY() + 0.5, plot.getZ() + 0.5), new Vector3d());
            // The pivot's offset from the body's position after the turn from nowQ to wanted.
            // Subtracting it from the anchor lands the pivot exactly on the car's anchor.
            Vector3d reach = new Quaterniond(wanted).mul(new Quaterniond(nowQ).conjugate())
                    .transform(new Vector3d(pivot).sub(wheel.logicalPose().position()));
            Vector3d moved = new Vector3d(anchor).sub(reach);
            // Skip the plate, leaving neither pose nor frame changed, when the math produced a
            // non-finite result.
            if (!moved.isFinite() || !Double.isFinite(wanted.w)) continue;
            // Frame the joint on the target chord relative to the car's new orientation.
            rig.constraint().setFrame1(pivotFor(carSub, train, rig.pivotInCar()),
                    new Quaterniond(carQ).conjugate().mul(target).normalize());
            SableTeleportation.writePose(carSub.getLevel(), wheel, moved, wanted);
            // settleWheels writes this pose again until the next carryWheels drops it.
            PLATE_HOLD.put(wheel.getUniqueId(), new PlateHold(new Vector3d(moved), new Quaterniond(wanted)));
            held.add(wheel.getUniqueId());
        }
        return held;
    }

    /** Pull every wheel body whose pivot drifted {@link #PIVOT_SLIP_LIMIT} or more off the car's anchor back onto it. */
    public static void holdPivots(ServerSubLevel carSub, SableTrain train)
    {
        if (train.car() == null) return;
        ServerLevel level = carSub.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        UUID carId = carSub.getUniqueId();
        for (SableTrain.Bogey bogey : train.car().bogeys())
        {
            Rig rig = RIGS.get(new Key(carId, bogey.localPos()));
            if (rig == null) continue;
            if (!(container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel) || wheel.isRemoved()) continue;
            Vector3d anchor = carSub.logicalPose().transformPosition(
                    new Vector3d(pivotFor(carSub, train, rig.pivotInCar())), new Vector3d());
            BlockPos wheelPlot = wheel.getPlot().getCenterBlock();
            Vector3d held = wheel.logicalPose().transformPosition(
                    new Vector3d(wheelPlot.getX() + 0.5, wheelPlot.getY() + 0.5, wheelPlot.getZ() + 0.5),
                    new Vector3d());
            // sub mutates anchor in place. The comparison uses squared lengths, so the limit 0.35
            // becomes 0.1225.
            Vector3d slip = anchor.sub(held);
            if (!slip.isFinite() || slip.lengthSquared() < PIVOT_SLIP_LIMIT * PIVOT_SLIP_LIMIT) continue;
            // The pose position is shifted in place, then handed to the pipeline and the body
            // woken.
            wheel.logicalPose().position().add(slip);
            pipeline.teleport(wheel, wheel.logicalPose().position(), wheel.logicalPose().orientation());
            pipeline.wakeUp(wheel);
            wheel.updateLastPose();
        }
    }

    /** Run {@code action} on every live wheel body of the train's car. */
    private static void forEachPlate(SableTrain train,
            BiConsumer<ServerLevel, ServerSubLevel> action)
    {
        ServerSubLevel carSub = resolveSub(train);
        if (carSub == null || train.car() == null) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(carSub.getLevel());
        if (container == null) return;
        UUID carId = carSub.getUniqueId();
        for (SableTrain.Bogey bogey : train.car().bogeys())
        {
            Rig rig = RIGS.get(new Key(carId, bogey.localPos()));
            if (rig == null) continue;
            if (!(container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel) || wheel.isRemoved()) continue;
            action.accept(carSub.getLevel(), wheel);
        }
    }

    private static void setDangling(ServerSubLevel carSub, SableTrain train,
                                    Key key, Rig rig, boolean dangle)
    {
        boolean was = DANGLING.contains(key);
        // Unchanged state returns early, so the sync on every tick does not reopen a cone that
        // alignment has narrowed or reframe a joint that retarget has set.
        if (dangle == was) return;
        // A rig whose joint is gone has nothing to set.
        if (!rig.constraint().isValid()) return;

        if (dangle)
        {
            // Open the cone so the wheel hangs free.
            openDangleCone(carSub, train, rig);
            DANGLING.add(key);
        }
        else
        {
            // Shut the cone flat so the wheel rides the rail again.
            for (ConstraintJointAxis axis : SWING_AXES)
            {
                // Zero-width limits on every angular axis lock the swing.
                rig.constraint().setLimit(axis, 0.0, 0.0);
            }
            DANGLING.remove(key);
            // ALIGN_TARGET is left behind, but it is ignored once the key is out of ALIGNING.
            ALIGNING.remove(key);
        }
    }

    /** Frame the joint on the rest chord and open the swing cone to the rig's limits, motors off with damping. */
    private static void openDangleCone(ServerSubLevel carSub, SableTrain train, Rig rig)
    {
        // This is the attach-time chord in car space, carRest⁻¹·restChord, not the live rail
        // chord.
        rig.constraint().setFrame1(pivotFor(carSub, train, rig.pivotInCar()),
                new Quaterniond(rig.carRest()).conjugate().mul(rig.restChord())
                        .normalize());
        GhostWheelProfile.Limits limits = rig.limits();
        rig.constraint().setLimit(ConstraintJointAxis.ANGULAR_X, -limits.pitchRadians(), limits.pitchRadians());
        rig.constraint().setLimit(ConstraintJointAxis.ANGULAR_Y, -limits.yawRadians(), limits.yawRadians());
        rig.constraint().setLimit(ConstraintJointAxis.ANGULAR_Z, -limits.rollRadians(), limits.rollRadians());
        for (ConstraintJointAxis axis : SWING_AXES)
            rig.constraint().setMotor(axis, 0.0, 0.0, limits.damping(), false, 0.0);
    }

    /** Wipe deferred and orphaned bodies, then destroy every rig whose bogey was not seen since the last sweep. */
    public static void sweepOrphans()
    {
        drainPendingWipes();
        purgeArrivals();
        Iterator<Map.Entry<Key, Rig>> it = RIGS.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Key, Rig> entry = it.next();
            if (SEEN.contains(entry.getKey())) continue;
            ServerSubLevelContainer container = SubLevelContainer.getContainer(entry.getValue().level());
            if (container == null) continue;
            boolean carLoaded = container.getSubLevel(entry.getKey().carSub()) != null;
            // A car that is not loaded but still registered to a train keeps its rigs.
            if (!carLoaded && SableTrainRegistry.bySubLevel(entry.getKey().carSub()) != null) continue;
            destroy(entry.getValue().level(), entry.getValue());
            DANGLING.remove(entry.getKey());
            ALIGNING.remove(entry.getKey());
            it.remove();
        }
        // SEEN is emptied on every sweep, so each live bogey must pass through sync between two
        // sweeps or its rig is destroyed here, unless its car is unloaded but still registered.
        SEEN.clear();
    }

    /** The rig's pivot in car space, shifted by the train's {@link PoseTweak} counter-offset when one is set. */
    private static Vector3d pivotFor(ServerSubLevel carSub, SableTrain train, Vector3d pivotInCar)
    {
        SableTrain.Car car = train.car();
        // With no tweak the rig's own vector is returned, not a copy. Callers that transform it
        // copy it first.
        if (car == null || car.carriage() == null || train.poseTweak().isZero()) return pivotInCar;
        return new Vector3d(pivotInCar).add(
                PoseTweak.counter(carSub, pivotInCar, car.carriage().referenceForward(), train.poseTweak()));
    }

    /** Frame every on-track bogey's joint on its live rail chord, rolled along with the car while it rolls. */
    public static void retarget(PhysicsPipeline pipeline, ServerSubLevel carSub, SableTrain train)
    {
        if (train.car() == null) return;
        // Derailed or physics-driven trains are not steered onto the rail.
        if (train.isDerailed() || train.isPhysics()) return;

        UUID carId = carSub.getUniqueId();
        Quaterniond carQ = new Quaterniond(carSub.logicalPose().orientation());
        Quaterniond rollTurn = rollTurnOf(carSub, train);
        for (SableTrain.Bogey bogey : train.car().bogeys())
        {
            // An off-track bogey's plate hangs free and is not steered.
            if (train.isBogeyOffTrack(bogey.localPos())) continue;
            Rig rig = RIGS.get(new Key(carId, bogey.localPos()));
            if (rig == null || !rig.constraint().isValid() || !wheelAlive(carSub.getLevel(), rig)) continue;
            Quaterniond chord = bogey.rail().chordFrameQuaternion();
            if (chord == null) continue;
            // The roll turn is world-space, so it is pre-multiplied onto the chord.
            if (rollTurn != null) chord = new Quaterniond(rollTurn).mul(chord);

            // The live chord is expressed in car space, carQ⁻¹·chord.
            rig.constraint().setFrame1(pivotFor(carSub, train, rig.pivotInCar()),
                    new Quaterniond(carQ).conjugate().mul(chord).normalize());
        }
    }

    /** The world-space turn of the car's roll twist about its held forward axis while it rolls; null otherwise. */
    private static Quaterniond rollTurnOf(ServerSubLevel carSub, SableTrain train)
    {
        UUID id = carSub.getUniqueId();
        CarriageRoll.Roll roll = CarriageRoll.rollById(id);
        CarriageRoll.RollCache cache = CarriageRoll.heldFrame(id, carSub.getLevel().getGameTime());
        if (roll == null || !roll.rolling || cache == null) return null;
        Quaterniond carQ = new Quaterniond(carSub.logicalPose().orientation());
        Vector3d forward0 = cache.frame().forward0;
        double phi = CarriageRoll.twist(cache.seated().orientation(), carQ, forward0);
        // A twist under 1e-6 rad counts as no roll.
        if (Math.abs(phi) < 1e-6) return null;
        Quaterniond turn = new Quaterniond().rotateAxis(phi, forward0.x, forward0.y, forward0.z);
        // The twist is about forward0 in car space. Conjugating by carQ turns it into a
        // world-space rotation, which retarget pre-multiplies onto the chord.
        return new Quaterniond(carQ).mul(turn).mul(new Quaterniond(carQ).conjugate());
    }

    /**
     * Hand every bogey's wheel swing and plate rest to {@link BogeyYawVisual}. Only derailed or
     * off-track bogeys report a swing; the rest are cleared.
     */
    public static void syncSwing(SableTrain train)
    {
        ServerSubLevel carSub = resolveSub(train);
        SableTrain.Car car = train.car();
        if (carSub == null || car == null) return;

        UUID carId = carSub.getUniqueId();
        ServerLevel level = carSub.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Quaterniond carQ = new Quaterniond(carSub.logicalPose().orientation());
        for (SableTrain.Bogey bogey : car.bogeys())
        {
            BlockPos worldPos = carSub.getPlot().getCenterBlock().offset(bogey.localPos());
            if (!(level.getBlockEntity(worldPos) instanceof AbstractBogeyBlockEntity be)) continue;
            boolean loose = train.isDerailed() || train.isBogeyOffTrack(bogey.localPos());
            // On-track bogeys look up no rig, so their swing and plate are cleared.
            Rig rig = loose ? RIGS.get(new Key(carId, bogey.localPos())) : null;
            Quaterniond swing = rig == null || container == null ? null : swingOf(container, rig, carQ);
            BogeyYawVisual.setWheelSwing(be, swing == null ? null
                    : new Quaternionf((float) swing.x, (float) swing.y, (float) swing.z, (float) swing.w));
            // This is wheelRest⁻¹·carRest, the car's attach-time orientation seen from the plate's
            // rest frame.
            Quaterniond rest = swing == null ? null : new Quaterniond(rig.wheelRest()).conjugate()
                    .mul(rig.carRest()).normalize();
            BogeyYawVisual.setWheelPlate(be, rest == null ? null : rig.wheelSub(),
                    rest == null ? null : new Quaternionf((float) rest.x, (float) rest.y, (float) rest.z, (float) rest.w));
        }
    }

    /** A rig's live swing in carriage space, read against its rest frame. */
    private static Quaterniond swingOf(ServerSubLevelContainer container, Rig rig, Quaterniond carQ)
    {
        if (!(container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel) || wheel.isRemoved())
            return null;
        // The swing is carQ⁻¹·wheelQ·wheelRest⁻¹·carRest. It is the identity when the car and the
        // wheel both still sit at their attach-time orientations.
        return new Quaterniond(carQ).conjugate().mul(new Quaterniond(wheel.logicalPose().orientation()))
                .mul(new Quaterniond(rig.wheelRest()).conjugate()).mul(rig.carRest()).normalize();
    }

    /** Destroy every rig of the train's car, bodies included, and forget its dangle and align state. */
    public static void releaseAll(SableTrain train)
    {
        ServerSubLevel carSub = resolveSub(train);
        // When the car sub level is not loaded, its id and the train's level are used, so its rigs
        // are still released.
        UUID carId = carSub != null ? carSub.getUniqueId()
                : (train.car() == null ? null : train.car().subLevelId());
        if (carId == null) return;
        ServerLevel level = carSub != null ? carSub.getLevel() : train.level();

        Iterator<Map.Entry<Key, Rig>> it = RIGS.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Key, Rig> entry = it.next();
            if (!entry.getKey().carSub().equals(carId)) continue;
            destroy(level, entry.getValue());
            DANGLING.remove(entry.getKey());
            ALIGNING.remove(entry.getKey());
            // Unlike sweepOrphans, this also drops the align targets.
            ALIGN_TARGET.remove(entry.getKey());
            it.remove();
        }
    }

    /** Drop the wheels and arm a settle delay, bled off by {@link #settling} before they are rebuilt. */
    public static void rebuild(SableTrain train)
    {
        releaseAll(train);
        // The delay is armed after the release, so the next two syncs do not regrow the rigs at
        // once.
        SETTLING.put(train.id(), SETTLE_TICKS);
    }

    /** The first live plate's forward heading as a flat XZ direction, or null with no live plate. */
    public static Vec3 plateFacing(SableTrain train)
    {
        ServerSubLevel carSub = resolveSub(train);
        SableTrain.Car car = train.car();
        if (carSub == null || car == null) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(carSub.getLevel());
        if (container == null) return null;
        UUID carId = carSub.getUniqueId();
        for (SableTrain.Bogey bogey : car.bogeys())
        {
            Vector3d facing = facingOf(container, RIGS.get(new Key(carId, bogey.localPos())));
            // facingOf rejects near-vertical headings, so the flattened vector is long enough to
            // normalise.
            if (facing != null) return new Vec3(facing.x, 0.0, facing.z).normalize();
        }
        return null;
    }

    /** One bogey's plate heading as a flat XZ direction, or null when that bogey has no live plate. */
    public static Vec3 plateFacing(SableTrain train, BlockPos bogeyLocal)
    {
        ServerSubLevel carSub = resolveSub(train);
        if (carSub == null) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(carSub.getLevel());
        if (container == null) return null;
        Vector3d facing = facingOf(container,
                RIGS.get(new Key(carSub.getUniqueId(), bogeyLocal)));
        return facing == null ? null : new Vec3(facing.x, 0.0, facing.z).normalize();
    }

    /**
     * The rig's rest facing carried through the wheel body's current orientation, or null when the
     * rig or its wheel is gone or the heading is near vertical.
     */
    private static Vector3d facingOf(ServerSubLevelContainer container, Rig rig)
    {
        if (rig == null || !(container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel)
                || wheel.isRemoved())
            return null;
        // restFacing is a world direction from attach time. wheelRest⁻¹ brings it into wheel
        // space, and the live orientation carries it back to world.
        Vector3d facing = new Quaterniond(rig.wheelRest()).conjugate().transform(new Vector3d(rig.restFacing()));
        new Quaterniond(wheel.logicalPose().orientation()).transform(facing);
        return Math.hypot(facing.x, facing.z) > 1e-6 ? facing : null;
    }

    /**
     * Ease a dangling bogey's plate onto the rail chord, shutting its cone one step per call.
     * Returns true once the cone is shut or the plate lies within {@link #ALIGN_DONE_DEGREES} of
     * the rail, and also when there is nothing to align.
     */
    public static boolean alignToRail(SableTrain train, BlockPos bogeyLocal, Quaterniond railChord)
    {
        ServerSubLevel carSub = resolveSub(train);
        // True here means there is nothing to align, and it is returned for every case in which
        // the rig cannot be driven.
        if (carSub == null || railChord == null) return true;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(carSub.getLevel());
        Key key = new Key(carSub.getUniqueId(), bogeyLocal);
        Rig rig = RIGS.get(key);
        if (container == null || rig == null || !rig.constraint().isValid()
                || !wheelAlive(carSub.getLevel(), rig)) return true;
        // A rig riding the rail is already aligned.
        if (!DANGLING.contains(key)) return true;

        Quaterniond carQ = new Quaterniond(carSub.logicalPose().orientation());
        Vector3d before = facingOf(container, rig);

        // Aim the joint at the chord, flipped half a turn when the plate faces against it.
        Quaterniond target = new Quaterniond(railChord);
        Vector3d chordForward = target.transform(new Vector3d(0.0, 0.0, 1.0));
        // With no readable facing, the plate is taken as not reversed.
        boolean flipped = before != null && before.dot(chordForward) < 0.0;
        // rotateY post-multiplies, so the half turn is about the chord's own up axis.
        if (flipped) target.rotateY(Math.PI);
        rig.constraint().setFrame1(pivotFor(carSub, train, rig.pivotInCar()),
                new Quaterniond(carQ).conjugate().mul(target).normalize());
        ALIGN_TARGET.put(key, target);
        // Shut the cone one step.
        double cone = Math.max(0.0, ALIGNING.getOrDefault(key, 1.0) - ALIGN_STEP);
        ALIGNING.put(key, cone);
        GhostWheelProfile.Limits limits = rig.limits();
        // Each limit scales by the open fraction. For example, a pitch limit of 0.4 rad at cone
        // 0.5 allows ±0.2.
        rig.constraint().setLimit(ConstraintJointAxis.ANGULAR_X, -limits.pitchRadians() * cone, limits.pitchRadians() * cone);
        rig.constraint().setLimit(ConstraintJointAxis.ANGULAR_Y, -limits.yawRadians() * cone, limits.yawRadians() * cone);
        rig.constraint().setLimit(ConstraintJointAxis.ANGULAR_Z, -limits.rollRadians() * cone, limits.rollRadians() * cone);

        Vector3d facing = facingOf(container, rig);
        if (facing == null) return true;
        Vector3d railForward = new Quaterniond(railChord).transform(new Vector3d(0.0, 0.0, 1.0));
        // Done when the cone is shut or the plate's heading is within ALIGN_DONE_DEGREES of the
        // unflipped rail forward.
        return cone <= 0.0 || SubLevelData.axisDiffDeg(facing, railForward) <= ALIGN_DONE_DEGREES;
    }

    /** Stop aligning every bogey of the train's car. */
    public static void clearAlign(SableTrain train)
    {
        clearAlign(train, null);
    }

    /** On rerail, seat every on-track plate on its chord and shut every open cone. */
    private static void lockOnRerail(SableTrain train)
    {
        ServerSubLevel carSub = resolveSub(train);
        if (carSub == null || train.car() == null) return;
        UUID carId = carSub.getUniqueId();
        for (SableTrain.Bogey bogey : train.car().bogeys())
        {
            Key key = new Key(carId, bogey.localPos());
            Rig rig = RIGS.get(key);
            if (rig != null && !train.isBogeyOffTrack(bogey.localPos()) && bogey.rail() != null)
                placeOnChord(carSub, train, bogey, rig);
            // Every dangling rig is shut, whether or not it was placed on a chord. Alignment is
            // dropped for every bogey.
            if (rig != null && DANGLING.contains(key)) setDangling(carSub, train, key, rig, false);
            ALIGNING.remove(key);
        }
    }

    /** Turn the plate onto the bogey's rail chord and move it so its pivot lands on the car's anchor. */
    private static void placeOnChord(ServerSubLevel carSub, SableTrain train, SableTrain.Bogey bogey, Rig rig)
    {
        Quaterniond chord = bogey.rail().chordFrameQuaternion();
        ServerLevel level = carSub.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (chord == null || container == null || !wheelAlive(level, rig)
                || !(container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel wheel)) return;
        Quaterniond wheelQ = new Quaterniond(wheel.logicalPose().orientation());
        Quaterniond target = new Quaterniond(chord).mul(new Quaterniond(rig.restChord()).conjugate())
                .mul(rig.wheelRest()).normalize();
        Vector3d anchor = carSub.logicalPose().transformPosition(
                new Vector3d(pivotFor(carSub, train, rig.pivotInCar())), new Vector3d());
        BlockPos wheelPlot = wheel.getPlot().getCenterBlock();
        Vector3d pivotInWheel = new Vector3d(wheelPlot.getX() + 0.5, wheelPlot.getY() + 0.5,
                wheelPlot.getZ() + 0.5);
        // Where the pivot would be under the target orientation, with the live orientation restored after.
        wheel.logicalPose().orientation().set(target);
        Vector3d heldAfter = wheel.logicalPose().transformPosition(new Vector3d(pivotInWheel), new Vector3d());
        wheel.logicalPose().orientation().set(wheelQ);
        // Shift the body by anchor − heldAfter, so the pivot lands on the anchor under the target
        // orientation.
        Vector3d moved = new Vector3d(wheel.logicalPose().position()).add(anchor).sub(heldAfter);
        if (!moved.isFinite() || !Double.isFinite(target.x + target.y + target.z + target.w)) return;
        SableTeleportation.writePose(level, wheel, moved, target);
    }

    /** Stop aligning one bogey, or all of the car's when {@code bogeyLocal} is null, reopening the cones of those still dangling. */
    public static void clearAlign(SableTrain train, BlockPos bogeyLocal)
    {
        ServerSubLevel carSub = resolveSub(train);
        UUID carId = carSub != null ? carSub.getUniqueId()
                : (train.car() == null ? null : train.car().subLevelId());
        // A car with nothing aligning has no cones to reopen.
        if (carId == null || ALIGNING.isEmpty()) return;
        Iterator<Map.Entry<Key, Double>> it = ALIGNING.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Key, Double> entry = it.next();
            if (!entry.getKey().carSub().equals(carId)) continue;
            if (bogeyLocal != null && !entry.getKey().bogeyLocal().equals(bogeyLocal)) continue;
            Rig rig = RIGS.get(entry.getKey());
            // Only bogeys still dangling get their full cone back. Those already shut stay shut.
            if (carSub != null && rig != null && rig.constraint().isValid()
                    && DANGLING.contains(entry.getKey()))
                openDangleCone(carSub, train, rig);
            it.remove();
        }
    }

    /** Grow a wheel body under the bogey and pin it to the car with a rigid-cone joint. */
    private static void attach(ServerSubLevel carSub, SableTrain train, SableTrain.Bogey bogey, Key key)
    {
        ServerLevel level = carSub.getLevel();
        BlockPos bogeyPos = carSub.getPlot().getCenterBlock().offset(bogey.localPos()).immutable();
        // The rail chord when the bogey has a rail, otherwise a frame from the bogey block's axis.
        Quaterniond chord = bogey.rail() != null
                ? bogey.rail().chordFrameQuaternion()
                : blockFrame(carSub, level.getBlockState(bogeyPos));
        // With no chord, no body is grown. The next sync tries again.
        if (chord == null) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        GhostWheelProfile.Limits limits = limitsAt(level, bogeyPos);
        // For example, a car mass of 1200 over 2 bogeys gives 600 per bogey, and the pads receive
        // 0.30 of that, 180. Math.max keeps a car with no bogeys from dividing by zero.
        double carShare = carSub.getSelfMassTracker().getMass() / Math.max(1, train.car().bogeys().size());
        List<BlockPos> pads = WheelColliders.placePads(level, bogeyPos, limits.along(), carShare * PLATE_SHARE);
        // No pads means no body and no rig.
        if (pads.isEmpty()) return;

        ServerSubLevel wheelSub = SubLevelAssemblyUtil.assemble(level, bogeyPos, pads, boundsOf(pads));
        if (wheelSub == null)
        {
            LoconauticsConstants.LOGGER.warn("[ghostwheel] bogey {} failed to carve a wheel sub level",
                    bogey.localPos().toShortString());
            // The pads placed above are cleared when no sub level could be carved from them.
            WheelColliders.clearPadsAround(level, bogeyPos);
            return;
        }

        // The pivot is the bogey block's centre in the car's plot coordinates.
        Vector3d pivotInCar = new Vector3d(bogeyPos.getX() + 0.5, bogeyPos.getY() + 0.5, bogeyPos.getZ() + 0.5);
        BlockPos wheelPlot = wheelSub.getPlot().getCenterBlock();
        Vector3d pivotInWheel = new Vector3d(wheelPlot.getX() + 0.5, wheelPlot.getY() + 0.5, wheelPlot.getZ() + 0.5);

        // Frame 1 is the chord in car space; frame 2 is the rest chord in wheel space.
        Quaterniond restChord;
        Quaterniond carQ = new Quaterniond(carSub.logicalPose().orientation());
        Quaterniond frame1 = new Quaterniond(carQ).conjugate().mul(chord).normalize();
        // A railed plate rests squared to the bogey's block axis; a loose one keeps the chord.
        boolean railed = !train.isDerailed() && !train.isBogeyOffTrack(bogey.localPos());
        restChord = railed ? squareToBogey(carQ, chord, level.getBlockState(bogeyPos)) : chord;
        // The rest chord in wheel space, from the wheel's orientation when it was assembled.
        Quaterniond frame2 = new Quaterniond(wheelSub.logicalPose().orientation()).conjugate().mul(restChord).normalize();

        GenericConstraintConfiguration config = new GenericConstraintConfiguration(
                pivotFor(carSub, train, pivotInCar), pivotInWheel, frame1, frame2, EnumSet.copyOf(LOCKED_AXES));

        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        GenericConstraintHandle handle = (GenericConstraintHandle) pipeline.addConstraint(carSub, wheelSub, config);
        if (handle == null)
        {
            // Without a joint the fresh body is dropped. It was never registered, so no rig refers
            // to it.
            container.removeSubLevel(wheelSub, SubLevelRemovalReason.REMOVED);
            return;
        }

        // Wheel and car never collide with each other.
        handle.setContactsEnabled(false);

        // The cone starts shut: the wheel rides rigidly until it is set dangling.
        for (ConstraintJointAxis axis : SWING_AXES)
            handle.setLimit(axis, 0.0, 0.0);
        // The body is registered only once its joint exists.
        WHEEL_BODIES.add(wheelSub.getUniqueId());
        RIGS.put(key, new Rig(wheelSub.getUniqueId(), handle, pivotInCar, level,
                new Quaterniond(carQ), new Quaterniond(wheelSub.logicalPose().orientation()),
                restChord.transform(new Vector3d(0.0, 0.0, 1.0)), new Quaterniond(restChord), limits));
        // A new rig starts shut and not aligning. The sync that built it then opens the cone if
        // the bogey dangles.
        DANGLING.remove(key);
        ALIGNING.remove(key);
    }

    /** A frame for a bogey with no rail: the car orientation, yawed a quarter turn for an X-axis bogey. */
    private static Quaterniond blockFrame(ServerSubLevel carSub, BlockState bogeyState)
    {
        Quaterniond frame = new Quaterniond(carSub.logicalPose().orientation());
        if (bogeyState.hasProperty(AbstractBogeyBlock.AXIS)
                && bogeyState.getValue(AbstractBogeyBlock.AXIS) == Direction.Axis.X)
            frame.rotateY(Math.PI / 2.0);
        return frame;
    }

    /**
     * The chord yawed about the car's up axis onto the bogey block's axis, in whichever direction
     * along it lies nearest the chord's forward.
     */
    private static Quaterniond squareToBogey(Quaterniond carQ, Quaterniond chord, BlockState bogeyState)
    {
        if (!bogeyState.hasProperty(AbstractBogeyBlock.AXIS)) return chord;
        // The chord's forward (+Z) expressed in car space.
        Vector3d forward = new Quaterniond(carQ).conjugate().mul(chord)
                .transform(new Vector3d(0.0, 0.0, 1.0));
        Vector3d square = bogeyState.getValue(AbstractBogeyBlock.AXIS) == Direction.Axis.X
                ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 0.0, 1.0);
        // Pick the end of the axis on the chord's side, so the yaw never exceeds a quarter turn.
        if (square.x * forward.x + square.z * forward.z < 0.0) square.negate();
        // This is the signed XZ angle from the block axis to the chord's forward, atan2(cross,
        // dot). For example, forward (0.707, 0, 0.707) against a Z-axis bogey gives atan2(0.707,
        // 0.707) = π/4.
        double yaw = Math.atan2(square.z * forward.x - square.x * forward.z,
                square.x * forward.x + square.z * forward.z);
        // Conjugating by carQ makes the yaw turn about the car's up axis in world space. The
        // result is pre-multiplied onto the chord.
        return new Quaterniond(carQ).rotateY(-yaw).mul(new Quaterniond(carQ).conjugate()).mul(chord).normalize();
    }

    private static void destroy(ServerLevel level, Rig rig)
    {
        // The hold and the joint are dropped first, so even a deferred body no longer follows the
        // car.
        PLATE_HOLD.remove(rig.wheelSub());
        if (rig.constraint().isValid()) rig.constraint().remove();
        // Inside a removal callback the body is not removed now: queue it for the next sweep.
        if (SubLevelSplitWatcher.inRemovalCallback()) { PENDING_WIPE.put(rig.wheelSub(), level); return; }
        WHEEL_BODIES.remove(rig.wheelSub());
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null && container.getSubLevel(rig.wheelSub()) instanceof ServerSubLevel sub
                && !sub.isRemoved())
        {
            // Destroy the pads before the sub level is removed.
            sub.getPlot().destroyAllBlocks();
            container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }

    private static BoundingBox3i boundsOf(List<BlockPos> pads)
    {
        // The list must be non-empty. attach returns before this when no pads were placed.
        BlockPos first = pads.get(0);
        int minX = first.getX(), minY = first.getY(), minZ = first.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        for (BlockPos pad : pads)
        {
            minX = Math.min(minX, pad.getX());
            minY = Math.min(minY, pad.getY());
            minZ = Math.min(minZ, pad.getZ());
            maxX = Math.max(maxX, pad.getX());
            maxY = Math.max(maxY, pad.getY());
            maxZ = Math.max(maxZ, pad.getZ());
        }
        // Both corners are inclusive block coordinates.
        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static ServerSubLevel resolveSub(SableTrain train)
    {
        SableTrain.Car car = train.car();
        UUID subId = car == null ? null : car.subLevelId();
        if (subId == null) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return null;
        // A removed sub level counts as no sub level.
        return container.getSubLevel(subId) instanceof ServerSubLevel sub && !sub.isRemoved() ? sub : null;
    }
}
