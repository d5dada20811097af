package com.rallarel.loconautics.content.bearingaxle;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.trainphysics.drive.DriveSources;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Decides which bearing axles on a sub-level are valid drivers: an axle needs a bogey beside it
 * whose axis runs toward it, and its front must lie on that bogey's axis.
 */
public final class BearingAxleValidity {

    /** Why an axle qualifies or not. */
    public enum Status {
        VALID,        // bogey beside it and front on the bogey's axis
        NO_BOGEY,     // no suitable bogey beside it
        BOGEY_TAKEN,
        WRONG_AXIS    // its front is perpendicular to its bogey's axis
    }

    /** Horizontal neighbours probed for a bogey. */
    private static final Direction[] BOGEY_DIRS = {
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    // Per-sub-level cache of the valid set, tick-stamped, so each plot is scanned at most once per tick.
    private record Classified(long tick, List<BearingAxleBlockEntity> valid) {}

    /**
     * Keyed by sub-level UUID. Within this class, entries are only replaced on a rescan or dropped
     * by clearCache.
     */
    private static final Map<UUID, Classified> CACHE = new HashMap<>();

    /** Drop all cached classifications. */
    public static void clearCache() { CACHE.clear(); }

    private BearingAxleValidity() {}

    /**
     * The first horizontal neighbour of {@code axlePos} that is a bogey whose axis runs toward the
     * axle, or {@code null}.
     */
    @Nullable
    public static BlockPos driverBogey(BlockGetter level, BlockPos axlePos) {
        // The first match in BOGEY_DIRS order wins, so with bogeys on two sides the earlier
        // direction is picked.
        for (Direction dir : BOGEY_DIRS) {
            BlockPos pos = axlePos.relative(dir);
            // Example: a bogey to the east counts only if its axis is X, pointing back at the
            // axle.
            if (BogeyFacing.onAxis(level.getBlockState(pos), dir)) return pos.immutable();
        }
        return null;
    }

    /**
     * Per-sub-level cached {@link #classify valid set}. Tick-stamped so a rescan happens at most once
     * per plot per tick; empty for a missing or removed sub-level.
     */
    public static List<BearingAxleBlockEntity> valid(ServerSubLevel sub) {
        if (sub == null || sub.isRemoved()) return List.of();
        long now = sub.getLevel().getGameTime();
        Classified cached = CACHE.get(sub.getUniqueId());
        // Same game tick: every caller gets the same list instance and statuses are not reset. For
        // example, two calls at tick 100 scan once, and a call at tick 101 rescans.
        if (cached != null && cached.tick() == now) return cached.valid();
        List<BearingAxleBlockEntity> valid = classify(
                sub.getLevel(), SubLevelBlocks.findAll(sub, BearingAxleBlockEntity.class));
        CACHE.put(sub.getUniqueId(), new Classified(now, valid));
        return valid;
    }

    /**
     * Sets each axle's status and returns the valid ones: an axle without a bogey beside it gets
     * {@link Status#NO_BOGEY}, one whose front is off the bogey's axis gets {@link Status#WRONG_AXIS}.
     */
    public static List<BearingAxleBlockEntity> classify(BlockGetter level, List<BearingAxleBlockEntity> axles) {
        List<BearingAxleBlockEntity> valid = new ArrayList<>();
        for (BearingAxleBlockEntity axle : axles) {
            BlockPos bogey = driverBogey(level, axle.getBlockPos());
            // No bogey, so the stored bogey position is cleared to null.
            if (bogey == null) { axle.setValidity(Status.NO_BOGEY, null); continue; }
            // The bogey already lies along the probe direction, so this checks only the front.
            // Example: bogey axis X with front NORTH gives WRONG_AXIS, while front EAST or WEST
            // gives VALID.
            if (!BogeyFacing.onAxis(level.getBlockState(bogey), axleFrontLocal(axle))) {
                axle.setValidity(Status.WRONG_AXIS, bogey);
                continue;
            }
            axle.setValidity(Status.VALID, bogey);
            valid.add(axle);
        }
        return valid;
    }

    /** The driving bearing from the cached valid set, or {@code null} if none qualifies. */
    @Nullable
    public static BearingAxleBlockEntity resolve(ServerSubLevel sub) {
        return pick(valid(sub));
    }

    /** Classifies {@code axles} and picks the driving bearing, or {@code null} if none qualifies. */
    @Nullable
    public static BearingAxleBlockEntity resolve(BlockGetter level, List<BearingAxleBlockEntity> axles) {
        // Skips the cache. This always rescans and overwrites the status of every axle passed in.
        return pick(classify(level, axles));
    }

    /** One driver per train, chosen by the shared {@code DriveSources} policy. */
    @Nullable
    private static BearingAxleBlockEntity pick(List<BearingAxleBlockEntity> valid) {
        return DriveSources.pick(valid);
    }

    /**
     * The axle's front in local space, taken from {@link BearingAxleBlock#front}; north when the
     * block isn't a {@link BearingAxleBlock}.
     */
    public static Direction axleFrontLocal(BearingAxleBlockEntity axle) {
        BlockState state = axle.getBlockState();
        // A block entity whose block is no longer a BearingAxleBlock falls back to NORTH.
        if (!(state.getBlock() instanceof BearingAxleBlock)) return Direction.NORTH;
        return BearingAxleBlock.front(state);
    }
}
