package com.rallarel.loconautics.content.controls.panel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Combines values reported by several sources for the same block position.
 *
 * <p>Each tick keeps the highest report. The result is the larger of the current tick's and the
 * previous tick's highest, so the output does not drop when a source misses reporting for one tick.
 */
public class PanelDriveBus {

    private record Target(ResourceKey<Level> dimension, BlockPos pos) {
    }

    private static final class Bid {
        long tick;
        float current;
        float previous;
    }

    /**
     * Static and shared by every level. Entries stay until release or clear removes them.
     */
    private static final Map<Target, Bid> BIDS = new HashMap<>();

    /**
     * Offers one source's value and returns the combined value for this position.
     */
    public static float report(Level level, BlockPos pos, float value) {
        Target target = new Target(level.dimension(), pos);
        long now = level.getGameTime();
        Bid bid = BIDS.computeIfAbsent(target, key -> new Bid());
        // The first report in a new tick rolls this tick's highest into previous. If ticks 10, 11
        // and 12 report 5, 2 and 2, the results are 5, 5 and 2.
        if (bid.tick != now) {
            bid.previous = bid.current;
            // Resetting to 0 means the combined value is never negative.
            bid.current = 0;
            bid.tick = now;
        }
        bid.current = Math.max(bid.current, value);
        return Math.max(bid.current, bid.previous);
    }

    /** Forgets everything reported for a position. */
    public static void release(Level level, BlockPos pos) {
        BIDS.remove(new Target(level.dimension(), pos));
    }

    public static void clear() {
        BIDS.clear();
    }

    private PanelDriveBus() {
    }
}
