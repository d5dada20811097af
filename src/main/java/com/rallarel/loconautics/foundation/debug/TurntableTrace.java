/*
 * Logs turntable trace lines under two separate limits: due applies a per-key cooldown measured in
 * caller-supplied ticks, and log enforces a process-wide line budget; callers builds a short
 * caller chain to put into the text.
 */
package com.rallarel.loconautics.foundation.debug;

import com.rallarel.loconautics.LoconauticsConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Observation-only turntable tracer: a global line budget plus per-key cooldown for logging
 * high-frequency turntable paths, with call-stack attribution.
 */
public final class TurntableTrace {
    private static final int MAX_LINES = 4000;
    private static final int STACK_DEPTH = 8;

    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();
    private static int lines;

    private TurntableTrace() {
    }

    /**
     * Returns true and records now as the key's new time when the key is unseen or at least
     * periodTicks have passed. For example, with last 100 and period 20, now 119 gives false and
     * now 120 gives true.
     */
    public static boolean due(String key, long now, int periodTicks) {
        Long last = LAST.get(key);
        if (last != null && now - last < periodTicks) {
            return false;
        }
        LAST.put(key, now);
        return true;
    }

    public static synchronized void log(String text) {
        // The counter never resets, so after 4000 lines every later call is dropped silently.
        if (lines >= MAX_LINES) {
            return;
        }
        lines++;
        LoconauticsConstants.LOGGER.info("[turntrace] {}", text);
    }

    public static String callers() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder out = new StringBuilder();
        int taken = 0;
        // Starting at index 2 skips the getStackTrace frame and callers itself. Frames from this
        // class or java.* are skipped without counting toward STACK_DEPTH. The result keeps a
        // trailing " < ", and is empty if no frame qualifies.
        for (int i = 2; i < stack.length && taken < STACK_DEPTH; i++) {
            String cls = stack[i].getClassName();
            if (cls.equals(TurntableTrace.class.getName()) || cls.startsWith("java.")) {
                continue;
            }
            out.append(cls.substring(cls.lastIndexOf('.') + 1)).append('.')
                    .append(stack[i].getMethodName()).append(" < ");
            taken++;
        }
        return out.toString();
    }
}
