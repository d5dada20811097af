package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Reacts to bogey blocks placed in or removed from a physics body's plot. A bogey placed in a
 * body that is not yet a train queues that body to become one; a bogey placed in a train body
 * marks the train for the next drain.
 */
public final class BogeyPlotChanges {

    private BogeyPlotChanges() {
    }

    /** Trains that had a bogey placed in their body, drained by takeMarked(). */
    private static final Set<UUID> MARKED = ConcurrentHashMap.newKeySet();

    /**
     * A bogey block was placed at {@code plotPos}. In a registered train body the position is no
     * longer ignored and the train is marked; in any other body, that body is queued to become a
     * train.
     */
    public static void placed(ServerLevel level, BlockPos plotPos) {
        // Positions outside any server physics body are ignored.
        if (!(Sable.HELPER.getContaining(level, plotPos) instanceof ServerSubLevel sub)) {
            return;
        }
        SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
        LoconauticsConstants.TRACE.info("[bogeyplace] bogey placed at {} in body {}, train {}", plotPos, sub.getUniqueId(),
                train == null ? "none, queued to become one" : train.id());
        // A body that is not yet a train has no train id to mark, so it is queued instead.
        if (train == null) {
            AssembledBogeyTrains.queue(level, sub);
            return;
        }
        // A bogey placed at a position that was ignored for this train stops being ignored before
        // the train is marked.
        SubLevelSplitWatcher.forgetIgnored(train.id(), plotPos);
        MARKED.add(train.id());
    }

    /** A bogey block left the plot: clear the wheel pads around it. */
    public static void removed(ServerLevel level, BlockPos plotPos) {
        WheelColliders.clearPadsAround(level, plotPos);
    }

    /** Tilt, in degrees off vertical, for [bogeyplace] traces. */
    public static void traceTilt(String when, SableTrain train) {
        if (train.car() == null) {
            return;
        }
        ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null) {
            return;
        }
        // The clamp keeps acos from returning NaN on rounding past ±1. An upright hull reads 0
        // degrees.
        double tilt = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                SubLevelData.up(sub).y))));
        LoconauticsConstants.TRACE.info("[bogeyplace] {} train {} body {} tilt {} deg, {} bogey(s)", when, train.id(),
                sub.getUniqueId(), String.format(java.util.Locale.ROOT, "%.2f", tilt),
                train.car().bogeys().size());
    }

    /** Single-shot drain. */
    static List<UUID> takeMarked() {
        // Copy, then removeAll rather than clear. An id added by another thread between these two
        // lines stays in the set for the next drain instead of being lost.
        List<UUID> taken = new java.util.ArrayList<>(MARKED);
        MARKED.removeAll(taken);
        return taken;
    }
}
