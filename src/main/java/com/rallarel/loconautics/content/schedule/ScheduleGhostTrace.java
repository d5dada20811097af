/*
 * Writes throttled diagnostic log lines about a train's ghost state and residency. due is a
 * separate gate: it stores the game time per train id and answers true at most once per twenty
 * ticks. event also takes a null train and then logs without train fields.
 */
package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Diagnostic output for the schedule runtime's residency paths. Throttled so a parked ghost doesn't flood
 * the log.
 */
final class ScheduleGhostTrace {
    /** At most one line per train per second. */
    private static final long INTERVAL_TICKS = 20;
    /**
     * Game time of the last true answer from due, per train id.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private ScheduleGhostTrace() {}

    static boolean due(SableTrain train) {
        if (train.level() == null) return false;
        long now = train.level().getGameTime();
        Long last = LAST.get(train.id());
        // Example: last at 100 and now 119 gives 19, under 20, so false; at 120 it passes and 120
        // is stored.
        if (last != null && now - last < INTERVAL_TICKS) return false;
        LAST.put(train.id(), now);
        return true;
    }

    static void log(SableTrain train, String message) {
        LoconauticsConstants.LOGGER.info("[schedghost] {} ghost={} residency={} {}",
            LogFormat.shortId(train.id()), train.isGhost(), train.residency(), message);
    }

    static void event(@Nullable SableTrain train, String message) {
        if (train == null) { LoconauticsConstants.LOGGER.info("[schedghost] event {}", message); return; }
        log(train, "event " + message);
    }
}
