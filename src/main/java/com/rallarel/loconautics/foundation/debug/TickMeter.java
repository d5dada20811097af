package com.rallarel.loconautics.foundation.debug;

import com.rallarel.loconautics.LoconauticsConstants;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Observation-only tick-spacing meter. It measures the real gap between consecutive server ticks
 * plus tick work and per-level cost, and logs slow ticks; TickMeterHud shows the live values.
 *
 * <p>Rolling tps/gapMs/workMs feed the HUD; on a slow tick it logs the gap, tick work, the
 * collector's time since the last report and per-level ms; a sampler thread names the methods
 * that burned the tick.
 */
@EventBusSubscriber(modid = "loconautics")
public final class TickMeter {
    public static final double YELLOW_GAP_MS = 55.0;
    public static final double RED_GAP_MS = 100.0;

    private static final int WINDOW = 20;
    private static final double NANOS_PER_MS = 1_000_000d;
    /**
     * Gaps above 2 s count as a pause, load or join, not lag, and restart the window instead of
     * entering it.
     */
    private static final long RESTART_GAP_NANOS = 2_000_000_000L;
    private static final int LOG_COOLDOWN_TICKS = 10;
    /**
     * The sampler only records stacks once the current tick has run 40 ms past its start, so fast
     * ticks leave no samples.
     */
    private static final long SAMPLE_AFTER_NANOS = 40_000_000L;
    private static final long SAMPLE_EVERY_MS = 5L;
    private static final int SAMPLE_FRAMES = 7;
    private static final int TOP_STACKS = 3;

    /**
     * Ring buffer of the last WINDOW gaps in nanoseconds. Only the first `filled` slots are valid
     * until it wraps.
     */
    private static final long[] GAPS = new long[WINDOW];
    private static final Map<String, Integer> SAMPLES = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Long> LEVEL_START = new LinkedHashMap<>();
    private static final Map<ResourceKey<Level>, Double> LEVEL_MS = new LinkedHashMap<>();

    // Written on the server thread, read by the HUD/sampler off-thread; the rolling window stays unsynchronised (smoothed display).
    private static volatile double tps = 20.0;
    private static volatile double gapMs = 1000.0 / 20.0;
    private static volatile double workMs = 0.0;
    private static long lastStart;
    private static long tickStart;
    private static int index;
    private static int filled;
    /**
     * Starts at the cooldown so the very first slow tick can log at once.
     */
    private static int sinceLog = LOG_COOLDOWN_TICKS;
    private static long lastGcMs;
    private static volatile Thread serverThread;
    private static volatile long lastStartNanos;
    private static Thread sampler;

    private TickMeter() {
    }

    public static double tps() {
        return tps;
    }

    public static double gapMs() {
        return gapMs;
    }

    public static double workMs() {
        return workMs;
    }

    @SubscribeEvent
    public static void onTickPre(ServerTickEvent.Pre event) {
        tickStart = System.nanoTime();
        serverThread = Thread.currentThread();
        lastStartNanos = tickStart;
        // Started lazily on the first server tick and only once. Daemon, so it never keeps the JVM
        // alive on shutdown.
        if (sampler == null) {
            sampler = new Thread(TickMeter::sample, "loconautics tick sampler");
            sampler.setDaemon(true);
            sampler.start();
        }
        // Measured start to start, so the gap includes idle time between ticks as well as tick
        // work.
        long gap = tickStart - lastStart;
        lastStart = tickStart;
        // An abnormally LARGE gap is a pause/join/load, not lag: restart the window, never log or
        // pollute the rolling average with it. Merely-long gaps fall through and enter the window.
        if (gap > RESTART_GAP_NANOS) {
            index = 0;
            filled = 0;
            // A restarted window leaves gapMs and tps at their last values until the next normal
            // gap.
            lastGcMs = totalGcMs(); // restart the collector-time baseline along with the window
            return;
        }
        gapMs = gap / NANOS_PER_MS;
        GAPS[index] = gap;
        index = (index + 1) % WINDOW;
        filled = Math.min(filled + 1, WINDOW);
        long total = 0;
        // Averages only the valid slots. For example, 20 gaps of 50 ms total 1e9 ns for 20 tps,
        // and 20 gaps of 100 ms give 10 tps.
        for (int i = 0; i < filled; i++) {
            total += GAPS[i];
        }
        // Capped at 20 so short catch-up gaps after a stall never show more than 20 tps.
        tps = Math.min(20.0, filled * 1_000_000_000d / total);
    }

    @SubscribeEvent
    public static void onLevelPre(LevelTickEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Touched only on the server thread. The LinkedHashMap keeps the dimensions in
            // first-tick order for the log line.
            LEVEL_START.put(level.dimension(), System.nanoTime());
        }
    }

    @SubscribeEvent
    public static void onLevelPost(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Long start = LEVEL_START.get(level.dimension());
            if (start != null) {
                // Entries are never removed, so a level that stops ticking keeps reporting its
                // last cost.
                LEVEL_MS.put(level.dimension(), (System.nanoTime() - start) / NANOS_PER_MS);
            }
        }
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        // Tick work runs from the Pre event to this Post event, excluding the idle wait that gapMs
        // includes.
        workMs = (System.nanoTime() - tickStart) / NANOS_PER_MS;
        sinceLog++;
        // Log only a slow tick, and self-throttle: at most once per LOG_COOLDOWN_TICKS, so a stutter
        // writes a handful of lines instead of one per tick.
        if (gapMs < YELLOW_GAP_MS || filled == 0 || sinceLog < LOG_COOLDOWN_TICKS) {
            if (gapMs < YELLOW_GAP_MS && workMs < YELLOW_GAP_MS) {
                SAMPLES.clear(); // drop stale samples so one old burst can't masquerade as the next dip's cause
            }
            return;
        }
        sinceLog = 0;
        // Cumulative collection time of all collectors. The logged figure is the difference since
        // the last report or window restart.
        long gc = totalGcMs();
        StringBuilder levels = new StringBuilder();
        for (var entry : LEVEL_MS.entrySet()) {
            levels.append(' ').append(entry.getKey().location()).append('=')
                    .append(String.format("%.1f", entry.getValue())).append("ms");
        }
        LoconauticsConstants.LOGGER.info("[tickmeter] {} gap {} ms, tick work {} ms, gc since last log {} ms, tps {},{}",
                gapMs < RED_GAP_MS ? "YELLOW" : "RED",
                String.format("%.1f", gapMs), String.format("%.1f", workMs), gc - lastGcMs,
                String.format("%.1f", tps), levels);
        lastGcMs = gc;
        List<Map.Entry<String, Integer>> top = new ArrayList<>(SAMPLES.entrySet());
        top.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        // Cleared after each report so the next report counts only fresh samples. The sampler
        // keeps merging concurrently.
        SAMPLES.clear();
        for (int i = 0; i < Math.min(TOP_STACKS, top.size()); i++) {
            LoconauticsConstants.LOGGER.info("[tickmeter]   cause {} samples at {}", top.get(i).getValue(), top.get(i).getKey());
        }
    }

    private static void sample() {
        while (true) {
            try {
                Thread.sleep(SAMPLE_EVERY_MS);
            } catch (InterruptedException interrupted) {
                // An interrupt is the only way this loop ends.
                return;
            }
            Thread target = serverThread;
            // Polls every 5 ms once a tick is 40 ms old, so a 100 ms tick yields about 12 samples.
            if (target == null || System.nanoTime() - lastStartNanos < SAMPLE_AFTER_NANOS) {
                continue;
            }
            // Another thread's stack can come back empty; such samples are skipped.
            StackTraceElement[] frames = target.getStackTrace();
            if (frames.length == 0) {
                continue;
            }
            StringBuilder key = new StringBuilder();
            // The key is the innermost seven frames joined by " < ", so identical call paths add
            // up to one count.
            for (int i = 0; i < Math.min(SAMPLE_FRAMES, frames.length); i++) {
                if (i > 0) {
                    key.append(" < ");
                }
                key.append(shorten(frames[i]));
            }
            SAMPLES.merge(key.toString(), 1, Integer::sum);
        }
    }

    private static String shorten(StackTraceElement frame) {
        String cls = frame.getClassName();
        // Drops the package. For example, "a.b.Foo" with method "bar" becomes "Foo.bar".
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + frame.getMethodName();
    }

    private static long totalGcMs() {
        long total = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionTime returns -1 when undefined; clamping keeps the sum from shrinking.
            total += Math.max(0, bean.getCollectionTime());
        }
        return total;
    }
}
