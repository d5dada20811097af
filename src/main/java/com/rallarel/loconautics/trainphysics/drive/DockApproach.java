package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Docking controlled approach using connector geometry. This commands speed toward each face.
 */
public final class DockApproach {

    /** Largest gap along the facing axis at which the approach takes control. */
    private static final double RANGE = 4.0;

    /** Largest sideways offset between the tips, and the dot below which the two facings count as opposed. */
    private static final double LATERAL_LIMIT = 0.9;

    /** Faces this close count as arrived. */
    private static final double ARRIVED = 0.1;

    private static final double MIN_BPS = 0.5;
    private static final double MAX_BPS = 3.0;

    private static final double GAIN_BPS_PER_BLOCK = 2.0;

    private static final double TICKS_PER_SECOND = 20.0;

    /** Ticks between rescans for connector block entities. */
    private static final int RESCAN_TICKS = 40;

    private static final int CHECK_TICKS = 10; // how often progress toward the partner is checked
    private static final double MIN_PROGRESS = 0.02; // less progress than this per check flips the direction

    private static final class Approach {
        private boolean flip;                  // direction currently sent is reversed from the gap geometry
        private long checkedAt;
        /**
         * MAX_VALUE and a checkedAt of 0 mark that no progress check has happened yet.
         */
        private double checkedAlong = Double.MAX_VALUE;
    }
    /**
     * Holds an entry only while the approach is controlling a body, keyed by sub-level id. stop
     * removes it.
     */
    private static final Map<UUID, Approach> ACTIVE = new HashMap<>();

    /** Per body connector cache. Keyed by sub level, rescanned every RESCAN_TICKS. */
    private static final Map<UUID, List<DockingConnectorBlockEntity>> CONNECTORS = new HashMap<>();
    private static final Map<UUID, Long> SCANNED = new HashMap<>();

    private DockApproach() {}

    public static void clear() {
        ACTIVE.clear();
        CONNECTORS.clear();
        SCANNED.clear();
    }

    private static List<DockingConnectorBlockEntity> connectorsOf(ServerSubLevel sub, long now) {
        UUID id = sub.getUniqueId();
        Long scanned = SCANNED.get(id);
        // Connectors are rescanned at most every 40 ticks. Between scans the list can hold removed
        // entities, which open() filters out.
        if (scanned == null || now - scanned >= RESCAN_TICKS) {
            SCANNED.put(id, now);
            CONNECTORS.put(id, SubLevelBlocks.findAll(sub, DockingConnectorBlockEntity.class));
        }
        return CONNECTORS.get(id);
    }

    private static boolean open(DockingConnectorBlockEntity connector) {
        return !connector.isRemoved() && connector.isExtended() && !connector.hasOtherConnector();
    }

    private static Vector3d tipWorld(ServerSubLevel sub, DockingConnectorBlockEntity connector) {
        Vec3 tip = connector.getTipPosition();
        return sub.logicalPose().transformPosition(new Vector3d(tip.x, tip.y, tip.z), new Vector3d());
    }

    private static Vector3d facingWorld(ServerSubLevel sub, DockingConnectorBlockEntity connector) {
        Direction facing = connector.getBlockState().getValue(BlockStateProperties.FACING);
        return sub.logicalPose().orientation()
                .transform(new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ()), new Vector3d());
    }

    public static void drive(ServerSubLevel sub, SableTrain train) {
        if (!(sub.getLevel() instanceof ServerLevel level) || train.car() == null) return;
        long now = level.getGameTime();
        List<DockingConnectorBlockEntity> mine = connectorsOf(sub, now);
        if (mine == null || mine.isEmpty()) return;
        UUID id = sub.getUniqueId();

        for (DockingConnectorBlockEntity connector : mine) {
            if (!open(connector)) continue;
            Vector3d facing = facingWorld(sub, connector);
            Vector3d tip = tipWorld(sub, connector);
            for (SableTrain other : SableTrainRegistry.all()) {
                if (other.car() == null || id.equals(other.car().subLevelId())) continue;
                if (other.level() != train.level()) continue; // dimension guard
                ServerSubLevel otherSub = SubLevelData.resolve(level, other.car().subLevelId());
                if (otherSub == null || otherSub.isRemoved()) continue;
                // Only the lighter body, or the smaller id on a mass tie, drives, so a pair never
                // drives toward each other at once.
                if (!movesToward(sub, otherSub)) continue; // that body does the moving
                for (DockingConnectorBlockEntity partner : connectorsOf(otherSub, now)) {
                    if (!open(partner)) continue;
                    // The first workable connector pair takes control and returns, so stop is
                    // skipped.
                    if (pull(level, sub, train, connector, facing, tip, otherSub, partner, now)) return;
                }
            }
        }
        // Zeroes the target speed only when this body had an active approach. A train that was
        // never under approach control is left untouched.
        stop(train, id); // nothing workable, hand control back to the ordinary driver
    }

    /**
     * True when {@code sub} is the body the geometric pull should act on. Lighter moves toward heavier. On an
     * equal mass tie, the smaller UUID moves, so two equal bodies never pull together.
     */
    private static boolean movesToward(ServerSubLevel sub, ServerSubLevel other) {
        double mine = sub.getMassTracker().getMass();
        double theirs = other.getMassTracker().getMass();
        return mine < theirs || mine == theirs && sub.getUniqueId().compareTo(other.getUniqueId()) < 0;
    }

    private static boolean pull(ServerLevel level, ServerSubLevel sub, SableTrain train,
                                DockingConnectorBlockEntity connector, Vector3d facing, Vector3d tip,
                                ServerSubLevel otherSub, DockingConnectorBlockEntity partner, long now) {
        // The two faces must oppose and be roughly coaxial.
        Vector3d partnerFacing = facingWorld(otherSub, partner);
        // Facings count as opposed only when their dot is at most -0.9.
        if (facing.dot(partnerFacing) > -LATERAL_LIMIT) return false;

        Vector3d gap = tipWorld(otherSub, partner).sub(tip);
        double along = gap.dot(facing);
        // Removing along times facing leaves only the sideways part of the gap. This relies on
        // facing being a unit step vector turned by the body orientation.
        double lateral = new Vector3d(gap).fma(-along, facing).length(); // gap with the component along the axis removed
        // Allows up to 0.3 of overshoot past the partner face, so a slightly overrun pair is still
        // held.
        if (along > RANGE || along < -0.3 || lateral > LATERAL_LIMIT) return false;

        // The sign of the connector facing against the carriage's forward axis decides the drive direction.
        Vector3d axis = SubLevelData.directionOf(sub, train.car().carriage().referenceForward()).normalize();
        double aligned = facing.dot(axis);
        // Within about 60 degrees of the carriage axis, either way, or driving along the track
        // cannot close the gap.
        if (Math.abs(aligned) < 0.5) return false;

        UUID id = sub.getUniqueId();
        Approach approach = ACTIVE.computeIfAbsent(id, key -> new Approach());

        if (now - approach.checkedAt >= CHECK_TICKS) {
            // A check every 10 ticks that shows the gap shrank by less than 0.02, or grew,
            // reverses the drive direction. The first check only records a baseline, because
            // checkedAt is still 0. No flip happens once arrived.
            if (approach.checkedAlong - along < MIN_PROGRESS && approach.checkedAt != 0L && along > ARRIVED) {
                approach.flip = !approach.flip;
            }
            approach.checkedAt = now;
            approach.checkedAlong = along;
        }

        // Speed in blocks per second is twice the remaining gap, clamped to 0.5..3.0 and zero once
        // within 0.1. For example, 0.8 blocks left gives 1.6, 2.0 left gives 4.0 clamped to 3.0,
        // and 0.2 left gives 0.4 raised to 0.5.
        double bps = along <= ARRIVED ? 0.0 : Math.min(MAX_BPS, Math.max(MIN_BPS, GAIN_BPS_PER_BLOCK * along));
        // The sign of the facing against the carriage forward picks forward or reverse, and flip
        // may invert it. Dividing by 20 gives blocks per tick, so 1.6 blocks per second becomes
        // 0.08.
        double speed = Math.signum(aligned) * (approach.flip ? -1.0 : 1.0) * bps / TICKS_PER_SECOND;
        train.setTargetSpeed(speed);
        train.setSpeed(speed);
        return true;
    }

    private static void stop(SableTrain train, UUID id) {
        if (ACTIVE.remove(id) != null) train.setTargetSpeed(0.0);
    }
}
