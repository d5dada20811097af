package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleValidity;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Gatherer for the bearing axle and boiler bogey drive sources of a sub-level. Both kinds report a signed raw
 * RPM, so both feed one allocation. Source types are registered in {@link #valid}.
 */
public final class DriveSources {

    private DriveSources() {}

    /** Drops the cached bearing axle validity. */
    public static void clearCache() {
        BearingAxleValidity.clearCache();
    }

    /**
     * Valid bearing axles plus boiler bogeys on a sub level.
     */
    public static List<TrainDriveSource> valid(ServerSubLevel sub) {
        List<TrainDriveSource> sources = new ArrayList<>(BearingAxleValidity.valid(sub));
        sources.addAll(SubLevelBlocks.findAll(sub, BoilerBogeyBlockEntity.class));
        return sources;
    }

    /** The sub level's drive source chosen by {@link #pick}. Null when there is none. */
    @Nullable
    public static TrainDriveSource resolve(ServerSubLevel sub) {
        return pick(valid(sub));
    }

    /**
     * The fastest spinning source, ties to the oldest placement then lowest pos. Null when empty.
     */
    @Nullable
    public static <T extends TrainDriveSource> T pick(List<T> valid) {
        T best = null;
        // With best starting null, the first source is taken even at 0 RPM.
        double bestStrength = -1.0;
        for (T source : valid) {
            // Absolute value, so the spin direction does not affect the choice.
            double strength = Math.abs(source.rawRpm());
            // On equal absolute RPM, the earlier placed time wins, then the lower packed block
            // position.
            if (best == null || strength > bestStrength || (strength == bestStrength && olderThan(source, best))) {
                best = source;
                bestStrength = strength;
            }
        }
        return best;
    }

    /**
     * The source's {@code frontLocal} turned into world space by the body pose and rounded to the nearest
     * horizontal direction. Null when there is no source, its block is air, or the heading has no horizontal part.
     */
    @Nullable
    public static Direction front(@Nullable TrainDriveSource source, ServerSubLevel sub) {
        if (source == null) return null;
        BlockState state = source.getBlockState();
        if (state.isAir()) return null;
        Direction local = source.frontLocal();
        // The vertical part is dropped before the pose turn. An UP or DOWN front becomes zero and
        // returns null below.
        Vector3d dir = new Vector3d(local.getStepX(), 0, local.getStepZ());
        sub.logicalPose().transformNormal(dir, dir);
        // Also returns null when the body pose turns the heading nearly vertical.
        if (dir.x * dir.x + dir.z * dir.z < 1.0e-9) return null;
        // round the world heading to the nearest horizontal Direction
        return Direction.getNearest(dir.x, 0, dir.z);
    }

    private static boolean olderThan(TrainDriveSource newer, TrainDriveSource incumbent) {
        if (newer.getPlacedTime() != incumbent.getPlacedTime()) return newer.getPlacedTime() < incumbent.getPlacedTime();
        // Compares packed longs, not coordinates, purely as a stable tie-break.
        return newer.getBlockPos().asLong() < incumbent.getBlockPos().asLong();
    }
}
