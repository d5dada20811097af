package com.rallarel.loconautics.trainphysics.visual;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.rallarel.loconautics.trainphysics.wheels.WheelSlip;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Client-side wheel roll animation for train bogeys on Sable sub-levels, driven from each
 * train's latest {@link SableTrainClientRegistry} marker.
 */
@OnlyIn(Dist.CLIENT)
public final class BogeyWheelAnimator {

    /** Last roll speed per derailed bogey, kept so airborne wheels can coast. */
    private static final Map<AbstractBogeyBlockEntity, Double> DERAIL_VEL = new WeakHashMap<>();

    /** Per-tick retention of the derailed roll speed while not grounded. */
    private static final double AIRBORNE_DECAY = 0.97;

    private static final double BLOCKED_SLIP = 0.1;

    private static final double SLIP_CHECK_MIN_SPEED = 0.02;

    /** Staff-locked sub-level ids per dimension, replaced whole by {@link #setStaffLocks}. */
    private static final Map<ResourceKey<Level>, Set<UUID>> STAFF_LOCKS = new ConcurrentHashMap<>();

    /*
     * Bogeys seen by the renderer, mapped to their train's sub-level id. Keyed weakly so
     * a removed block entity drops out.
     */
    private static final Map<AbstractBogeyBlockEntity, UUID> RENDERED = Collections.synchronizedMap(new WeakHashMap<>());

    private BogeyWheelAnimator() {}

    /**
     * World rotation for this bogey: the rail chord frame when one is available, otherwise
     * the sub-level's render orientation.
     */
    public static Quaternionf railWorldRotation(ClientSubLevel sub, AbstractBogeyBlockEntity be, Quaternionf dest) {
        BogeyRailPoints.Chord chord = BogeyRailPoints.chordAt(be, sub);
        if (chord != null) {
            // Both results are normalized, since the float conversion from the double quaternion
            // can leave it slightly off unit length.
            return BogeyRailPoints.worldFrame(chord, dest).normalize();
        }
        Quaterniondc q = sub.renderPose().orientation();
        return dest.set((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w()).normalize();
    }

    /** Roll sign applied to every wheel animation. */
    private static double wheelSign(AbstractBogeyBlockEntity be) {
        return -1.0;
    }

    /** The sub-level's live bogey block entities. */
    public static List<AbstractBogeyBlockEntity> bogeysOf(ClientSubLevel sub) {
        List<AbstractBogeyBlockEntity> out = new ArrayList<>(2);
        for (BlockEntity be : SubLevelBlocks.blockEntities(sub)) {
            // The block state in the level must still be a bogey block, so an entity left behind
            // after its block changed is skipped.
            if (be instanceof AbstractBogeyBlockEntity bogey && !bogey.isRemoved()
                    && sub.getLevel().getBlockState(bogey.getBlockPos()).getBlock() instanceof AbstractBogeyBlock) {
                out.add(bogey);
            }
        }
        return out;
    }

    /** Per-frame (render thread): remember a train bogey so {@link #tickAll} tracks it. */
    public static void frame(AbstractBogeyBlockEntity be) {
        ClientSubLevel sub = Sable.HELPER.getContainingClient(be);
        if (sub == null) return;
        // Only bogeys whose sub-level has a train marker are tracked, keyed by that sub-level id,
        // which tickAll uses to look up the marker.
        if (SableTrainClientRegistry.get(sub.getUniqueId()) != null) RENDERED.put(be, sub.getUniqueId());
    }

    /**
     * Per-client-tick: drive every rendered train bogey from its train's latest marker.
     * Driven bogeys use the marker's drive; others fall back to the commanded speed scaled
     * by measured movement; derailed bogeys use measured rolling.
     */
    public static void tickAll() {
        final List<Map.Entry<AbstractBogeyBlockEntity, UUID>> live;
        // Iterating a synchronized map needs its lock, and frame() adds entries from the render
        // thread. Copying here lets the loop run unlocked.
        synchronized (RENDERED) {
            live = new ArrayList<>(RENDERED.entrySet());
        }
        for (Map.Entry<AbstractBogeyBlockEntity, UUID> entry : live) {
            AbstractBogeyBlockEntity be = entry.getKey();
            SableTrainClientRegistry.TrainMarker marker = SableTrainClientRegistry.get(entry.getValue());
            if (marker == null) continue;
            ClientSubLevel sub = Sable.HELPER.getContainingClient(be);
            if (sub == null) continue;

            BogeyRailPoints.tick(be);
            // Hard braking is checked before everything else, even derailment. Dropping the stored
            // coast speed stops an airborne bogey from resuming its old roll afterwards.
            if (marker.brakeHard()) {
                DERAIL_VEL.remove(be);
                be.animate(0.0f);
                continue;
            }
            // The position is relative to the plot centre, so it can be matched against the
            // marker's working, driven and slipping bogey keys.
            BlockPos local = be.getBlockPos().subtract(sub.getPlot().getCenterBlock());
            // When the marker names working bogeys, every other bogey stands still.
            if (!marker.workingBogeys().isEmpty() && !marker.workingBogeys().contains(local)) {
                be.animate(0.0f);
                continue;
            }
            Float driven = marker.drivenBogeys().get(local);
            // Derailment is checked before the staff lock, so a derailed train still rolls while
            // staff-locked.
            if (marker.derailed()) {
                // Driven derailed bogeys roll with the marker's wheel drive; others use measured motion.
                BlockState state = be.getBlockState();
                Direction.Axis axis = state.hasProperty(AbstractBogeyBlock.AXIS)
                        ? (Direction.Axis) state.getValue(AbstractBogeyBlock.AXIS) : Direction.Axis.X;
                animateDerailed(be, sub, axis, driven != null ? marker.wheelDrive() : 0.0);
                continue;
            }
            // A staff-locked train keeps its wheels still.
            if (staffLocked(sub)) {
                be.animate(0.0f);
                continue;
            }
            double rolled = marker.speed();
            // Scale the commanded speed by how much of it the carriage actually moved.
            double fraction = movedFraction(sub, be, rolled);
            double raw = rolled;
            rolled *= fraction;
            // A driven bogey turns at its own drive value, not at the measured fraction of the
            // commanded speed.
            double turn = driven != null ? driven : rolled;
            // Slipping driven bogeys only turn by the slip bite.
            if (driven != null && marker.slippingBogeys().contains(local)) {
                turn *= WheelSlip.bite(sub.getLevel().getGameTime(), local);
            }
            // Diagnostic for slow or stalled wheels.
            if (Math.abs(raw) < 0.05 && sub.getLevel().getGameTime() % 10L == 0L) {
                LoconauticsConstants.LOGGER.info("[wheelslow] bogey={} speed={} fraction={} rolled={} driven={} turn={}",
                        local, raw, fraction, rolled, driven, turn);
            }
            // Undriven bogeys stay still while any bogey of the train slips.
            if (driven == null && !marker.slippingBogeys().isEmpty()) {
                be.animate(0.0f);
                continue;
            }
            be.animate((float) (turn * wheelSign(be)));
        }
    }

    /** Staff-locked sub-levels for one dimension (replaces the previous set). */
    public static void setStaffLocks(ResourceKey<Level> dimension, List<UUID> locks) {
        STAFF_LOCKS.put(dimension, Set.copyOf(locks));
    }

    private static boolean staffLocked(ClientSubLevel sub) {
        Set<UUID> locks = STAFF_LOCKS.get(sub.getLevel().dimension());
        return locks != null && locks.contains(sub.getUniqueId());
    }

    /**
     * Fraction of the commanded displacement the bogey actually moved since the last pose,
     * clamped to [0.1, 1].
     */
    private static double movedFraction(ClientSubLevel sub, AbstractBogeyBlockEntity be, double commanded) {
        // Below 0.02 per tick the measured distance would be mostly noise, so the commanded speed
        // passes through unscaled.
        if (Math.abs(commanded) < 0.02) return 1.0; // no commanded motion → nothing to gate
        BlockPos bp = be.getBlockPos();
        Vector3d center = new Vector3d(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5);
        Vector3d cur = sub.logicalPose().transformPosition(center, new Vector3d());
        Vector3d prev = sub.lastPose().transformPosition(center, new Vector3d());
        // On a rail host, measure movement in the host's own frame.
        ClientSubLevel host = BogeyRailPoints.railHost(be);
        if (host != null) {
            host.logicalPose().transformPositionInverse(cur, cur);
            host.lastPose().transformPositionInverse(prev, prev);
        }
        double moved = cur.distance(prev);
        // For example, commanded 0.5 and moved 0.2 gives 0.4; moved 0.01 gives 0.02, clamped up to
        // 0.1; moved 0.8 gives 1.6, clamped down to 1.
        return Math.min(1.0, Math.max(0.1, moved / Math.abs(commanded)));
    }

    /** Derailed roll: grounded wheels follow the measured speed along their axis; airborne
     *  wheels coast with AIRBORNE_DECAY. */
    private static void animateDerailed(AbstractBogeyBlockEntity be, ClientSubLevel sub, Direction.Axis axis,
            double wheelDrive) {
        BlockPos bp = be.getBlockPos();
        Vector3d center = new Vector3d(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5);
        Vector3d cur = sub.logicalPose().transformPosition(center, new Vector3d());

        // A nonzero wheel drive from the marker is used directly.
        if (Math.abs(wheelDrive) > 1e-6) {
            DERAIL_VEL.put(be, wheelDrive);
            be.animate((float) (wheelDrive * wheelSign(be)));
            return;
        }

        // The wheelset rides along the bogey's local X for X-axis bogeys, Z for Z-axis.
        Vector3d prev = sub.lastPose().transformPosition(center, new Vector3d());
        Vector3d vel = cur.sub(prev, new Vector3d());
        Vector3d a = (axis == Direction.Axis.X) ? new Vector3d(1, 0, 0) : new Vector3d(0, 0, 1);
        sub.logicalPose().transformNormal(a, a);
        // Reversed for bogeys facing backwards, so forward travel rolls the wheels the same way
        // either way round.
        double along = vel.dot(a) * (BogeyRenderFrame.facesBackwards(be) ? -1.0 : 1.0);

        double velPerTick;
        if (isGrounded(sub.getLevel(), cur, railSide(be))) {
            velPerTick = along;
            DERAIL_VEL.put(be, velPerTick);
        } else {
            // Airborne: keep rolling on the decaying last speed.
            Double prevVel = DERAIL_VEL.get(be);
            // With no speed recorded the wheels stay still. Otherwise each airborne tick keeps
            // 97%, so 0.5 falls to about 0.37 after 10 ticks.
            velPerTick = (prevVel == null ? 0 : prevVel) * AIRBORNE_DECAY;
            DERAIL_VEL.put(be, velPerTick);
        }
        be.animate((float) (velPerTick * wheelSign(be)));
    }

    private static boolean isGrounded(ClientLevel level, Vector3d worldPos, double side) {
        return isGroundedAt(level, worldPos.x, worldPos.y, worldPos.z, side);
    }

    /** -1 for upside-down bogeys, otherwise 1. */
    public static double railSide(AbstractBogeyBlockEntity be) {
        BlockState state = be.getBlockState();
        return state.getBlock() instanceof AbstractBogeyBlock<?> bogey && bogey.isUpsideDown(state) ? -1.0 : 1.0;
    }

    public static boolean isGroundedAt(ClientLevel level, double x, double y, double z) {
        return isGroundedAt(level, x, y, z, 1.0);
    }

    /** Whether there is a colliding block just beyond the wheels on the given rail side. */
    public static boolean isGroundedAt(ClientLevel level, double x, double y, double z, double side) {
        if (level == null) {
            return false;
        }
        // The probe sits 0.9 below the centre, or above it for upside-down bogeys. At y = 64.5 and
        // side 1 it checks blocks at y 63 and 62.
        BlockPos foot = BlockPos.containing(x, y - 0.9 * side, z);
        return hasCollision(level, foot) || hasCollision(level, side < 0.0 ? foot.above() : foot.below());
    }

    private static boolean hasCollision(ClientLevel level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
