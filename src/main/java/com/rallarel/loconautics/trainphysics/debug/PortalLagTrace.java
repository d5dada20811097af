/*
 * Times each server level's tick and each whole server tick, using nanoTime stamps taken in the
 * Pre events and read in the matching Post events. A level tick of 60 ms or more logs a breakdown
 * of that level's sub levels, limited per dimension to once per 20 game ticks. A server tick of
 * 100 ms or more logs its time, the latest time of every level and the PortalTwins counts. The
 * dimension-keyed maps are shared between the handlers, and LEVEL_MS holds the last measured time
 * per level so the server-tick log can show it.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelOverlap;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "loconautics")
public final class PortalLagTrace {
    private static final long LEVEL_SLOW_MS = 60;
    private static final long TICK_SLOW_MS = 100;
    private static final long LOG_GAP_TICKS = 20;
    /**
     * Integer division truncates, so a 59.9 ms level tick counts as 59 and is not reported.
     */
    private static final long NANOS_PER_MS = 1_000_000;

    private static final Map<ResourceKey<Level>, Long> LEVEL_START = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LEVEL_MS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_LOGGED = new HashMap<>();
    private static long tickStart;

    private PortalLagTrace() {}

    @SubscribeEvent
    public static void onLevelPre(LevelTickEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level) LEVEL_START.put(level.dimension(), System.nanoTime());
    }

    @SubscribeEvent
    public static void onLevelPost(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Long start = LEVEL_START.get(level.dimension());
        // A Post with no recorded Pre for this dimension is ignored.
        if (start == null) return;
        long ms = (System.nanoTime() - start) / NANOS_PER_MS;
        LEVEL_MS.put(level.dimension(), ms);
        long now = level.getGameTime();
        // The default of -20 lets the first slow tick log even at game time 0, since 0 - (-20) =
        // 20. After a log at time 100, the next one can come no earlier than 120.
        if (ms >= LEVEL_SLOW_MS && now - LAST_LOGGED.getOrDefault(level.dimension(), -LOG_GAP_TICKS) >= LOG_GAP_TICKS) {
            LAST_LOGGED.put(level.dimension(), now);
            describe(level, ms);
        }
    }

    @SubscribeEvent
    public static void onTickPre(ServerTickEvent.Pre event) {
        tickStart = System.nanoTime();
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        long ms = (System.nanoTime() - tickStart) / NANOS_PER_MS;
        if (ms >= TICK_SLOW_MS) {
            LoconauticsConstants.LOGGER.info("[portallag] tick took {} ms, levels={} {}",
                    ms, LEVEL_MS, PortalTwins.debugCounts());
        }
    }

    /**
     * Counts every sub level, and for each one PortalTwins marks as a twin, logs its position,
     * whether its footprint is loaded, and every other sub level it overlaps with that overlap's
     * depth. Each twin is tested against all sub levels, so the cost grows with twins times sub
     * levels.
     */
    private static void describe(ServerLevel level, long ms) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        int bodies = 0;
        StringBuilder twins = new StringBuilder();
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            bodies++;
            if (!PortalTwins.isTwin(sub)) continue;
            Vector3d pos = new Vector3d(sub.logicalPose().position());
            StringBuilder touching = new StringBuilder();
            for (ServerSubLevel other : container.getAllSubLevels()) {
                // A sub level is never tested against itself.
                SubLevelOverlap.Hit hit = other == sub ? null : SubLevelOverlap.test(sub, other);
                if (hit != null) {
                    touching.append(' ').append(LogFormat.shortId(other)).append(String.format("(%.2f)", hit.depth()));
                }
            }
            twins.append(String.format("%n  twin %s at (%.1f %.1f %.1f) footprintLoaded=%s overlaps=[%s ]",
                    LogFormat.shortId(sub), pos.x, pos.y, pos.z,
                    TrainResidency.footprintLoaded(level, pos), touching));
        }
        LoconauticsConstants.LOGGER.info("[portallag] {} level tick took {} ms, subLevels={} {}{}",
                level.dimension().location(), ms, bodies, PortalTwins.debugCounts(), twins);
    }
}
