/*
 * Keeps a sliding window of load times for each body, keyed by sub-level id in concurrent maps, to
 * spot bodies that load again and again. added records the time, drops entries older than the
 * window and warns when at least four remain, at most once per window per body. unloaded prunes
 * both maps of any body that has been quiet for a whole window. embody and snatch only write trace
 * lines.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches bodies that load and unload over and over (a train snatched and ghosted in a loop, or a
 * track host flickering at a chunk edge). Every load, unload, embody and snatch is traced; a body
 * seen loading {@link #THRASH_COUNT} times within {@link #WINDOW_MILLIS} is warned about once per
 * window.
 */
public final class HostThrashTrace {
    /**
     * Loads within one window needed before a warning.
     */
    private static final int THRASH_COUNT = 4;
    private static final long WINDOW_MILLIS = 10_000L;

    /** Recent load times per body. */
    private static final Map<UUID, Deque<Long>> LOADS = new ConcurrentHashMap<>();
    /** When each body was last warned about. */
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();

    private HostThrashTrace() {}

    /** A body was added to its level. */
    public static void added(SubLevel subLevel) {
        UUID id = subLevel.getUniqueId();
        long now = System.currentTimeMillis();
        // A body's deque is created on its first load and kept while it has loads within the
        // window.
        Deque<Long> times = LOADS.computeIfAbsent(id, k -> new ArrayDeque<>());
        // The maps are concurrent but ArrayDeque is not, so each body's deque is locked while it
        // is edited and read.
        synchronized (times) {
            times.addLast(now);
            while (!times.isEmpty() && now - times.peekFirst() > WINDOW_MILLIS) times.removeFirst();
            // A body never warned counts as warned at time 0, which lies far outside the window,
            // so its first warning is not held back.
            if (times.size() >= THRASH_COUNT && now - WARNED.getOrDefault(id, 0L) > WINDOW_MILLIS) {
                WARNED.put(id, now);
                LoconauticsConstants.LOGGER.warn("[hostthrash] body {} loaded {} times in {} s",
                        LogFormat.shortId(id), times.size(), WINDOW_MILLIS / 1000);
            }
        }
        LoconauticsConstants.TRACE.info("[hostthrash] body {} added", LogFormat.shortId(id));
    }

    /** A body was unloaded; its history is dropped once it stays quiet for a window. */
    public static void unloaded(SubLevel subLevel) {
        UUID id = subLevel.getUniqueId();
        LoconauticsConstants.TRACE.info("[hostthrash] body {} unloaded", LogFormat.shortId(id));
        long now = System.currentTimeMillis();
        // The sweep covers every body, not only the one being unloaded; a deque whose last load is
        // older than the window is dropped, and so is an empty one. A body that unloads soon after
        // loading keeps its history, so a quick reload still counts.
        LOADS.entrySet().removeIf(e -> {
            Long last = e.getValue().peekLast();
            return last == null || now - last > WINDOW_MILLIS;
        });
        // Warning times older than a window are dropped too, so a body that starts thrashing again
        // can be warned again.
        WARNED.values().removeIf(at -> now - at > WINDOW_MILLIS);
    }

    /** A ghost train was given its body back. */
    public static void embody(SableTrain train, boolean hostMissing, boolean footprintLoaded) {
        LoconauticsConstants.TRACE.info("[hostthrash] train {} embodied, rail host {}, footprint {}",
                LogFormat.shortId(train.id()), hostMissing ? "missing" : "present",
                footprintLoaded ? "loaded" : "not loaded");
    }

    /** A ghost train's body was snatched back from its unloaded chunk. */
    public static void snatch(SableTrain train, boolean hostMissing, String chunk) {
        LoconauticsConstants.TRACE.info("[hostthrash] train {} snatched at chunk {}, rail host {}",
                LogFormat.shortId(train.id()), chunk, hostMissing ? "missing" : "present");
    }
}
