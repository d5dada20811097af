/*
 * Keeps a static registry of GhostTurntables keyed by plate UUID, together with the set of live
 * bearing Sources and the plates whose tick has thrown. ghostify adds a ghost from a Source, and
 * onServerStopping does this for every live source; take removes a ghost when its bearing returns;
 * drop removes one when its plate frame is forgotten or it is orphaned. serverTick advances each
 * ghost once per server tick. Persistence goes through TurntableGhostStore: it is marked dirty on
 * every change and every 200 ticks, read back at server start, and all static state is reset once
 * the server stops.
 */
package com.rallarel.loconautics.common.turntable;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.TrackHostFrameSync;
import com.rallarel.loconautics.common.sable.TrackHostFrames;
import com.rallarel.loconautics.foundation.LogFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps turntables running as ghosts while their bearing is away, driven from a
 * snapshot the bearing took while it was still loaded, and persists them across
 * restarts.
 */
@EventBusSubscriber(modid = "loconautics")
public final class TurntableGhosts {
    private TurntableGhosts() {}

    /**
     * Periodic dirty mark, so that motion progress is saved even when no callback fires.
     */
    private static final int SAVE_INTERVAL_TICKS = 200;

    private static final Map<UUID, GhostTurntable> GHOSTS = new ConcurrentHashMap<>();
    private static final Set<Source> LIVE = ConcurrentHashMap.newKeySet();
    /**
     * Plates whose tick threw, so the error is logged only once per plate until the ghost is
     * dropped or the server stops.
     */
    private static final Set<UUID> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Null until server start or the first ghostify fetches it; markDirty does nothing while it is
     * null.
     */
    @Nullable private static TurntableGhostStore store;
    private static int tick;

    static {
        /* drop the ghost once its plate frame is forgotten */
        TrackHostFrames.onForget(TurntableGhosts::drop);
    }

    /** A bearing that can hand its turntable over to a ghost. */
    public interface Source {
        /** Return the ghost for this bearing's turntable, or null when there is none. */
        @Nullable GhostTurntable toGhost();
    }

    public static Collection<GhostTurntable> all() {
        // Returns a copy, so callers such as the store's save iterate a fixed snapshot.
        return new ArrayList<>(GHOSTS.values());
    }

    public static void trackLive(Source source) { LIVE.add(source); }

    public static void untrackLive(Source source) { LIVE.remove(source); }

    public static void markDirty() {
        TurntableGhostStore current = store;
        if (current != null) current.setDirty();
    }

    /** Start driving this bearing's plate as a ghost. */
    public static void ghostify(Source source) {
        GhostTurntable ghost = source.toGhost();
        // A ghost is never created without a plate frame to drive.
        if (ghost == null || ghost.frame() == null) return;

        GHOSTS.put(ghost.plateSubLevelId(), ghost);
        // Only schedule-driven ghosts enter TurntableRegistry.
        if (ghost.turntableScheduleDriven()) TurntableRegistry.register(ghost);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Fetches the store lazily in case ghostify runs before onServerStarted.
        if (server != null && server.overworld() != null && store == null) store = TurntableGhostStore.get(server);
        TrackHostFrameSync.requestSync();
        markDirty();
        LoconauticsConstants.LOGGER.info(
                "[turntableghost] plate {} ghosted at {} degrees, powered {}, schedule {}",
                LogFormat.shortId(ghost.plateSubLevelId()),
                String.format("%.2f", ghost.motion().targetAngleDegrees()),
                ghost.turntablePowered(), ghost.turntableScheduleDriven());
    }

    /** Stop driving a plate whose bearing came back, returning its ghost to hand to the live turntable. */
    @Nullable
    public static GhostTurntable take(@Nullable UUID plate) {
        // A null plate simply returns null.
        GhostTurntable ghost = plate == null ? null : GHOSTS.remove(plate);
        if (ghost == null) return null;
        TurntableRegistry.dropGhost(ghost);
        TrackHostFrameSync.requestSync();
        markDirty();
        LoconauticsConstants.LOGGER.info("[turntableghost] plate {} loaded again at {} degrees",
                LogFormat.shortId(plate), String.format("%.2f", ghost.motion().targetAngleDegrees()));
        return ghost;
    }

    /** Drop a ghost whose body or bearing is gone. */
    public static void drop(UUID plate) {
        // A repeated call finds no entry and returns early, so the onForget listener and tickOne
        // may both reach this method.
        GhostTurntable ghost = GHOSTS.remove(plate);
        if (ghost == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.getLevel(ghost.dimension());
        // The level may be null here, and it is passed on as it is.
        ghost.signals().release(level);
        TurntableRegistry.unregister(plate);
        TurntableRegistry.forgetPlate(plate);
        FAILED.remove(plate);
        markDirty();
        LoconauticsConstants.LOGGER.info("[turntableghost] plate {} ghost dropped, its body or bearing is gone",
                LogFormat.shortId(plate));
    }

    public static void serverTick(MinecraftServer server) {
        // The counter advances even with no ghosts, so the save cadence keeps its rhythm.
        tick++;
        if (GHOSTS.isEmpty()) return;

        for (GhostTurntable ghost : GHOSTS.values()) tickOne(ghost, server);

        // For example, ticks 200, 400 and so on mark the store dirty.
        if (tick % SAVE_INTERVAL_TICKS == 0) markDirty();
    }

    private static void tickOne(GhostTurntable ghost, MinecraftServer server) {
        try {
            ghost.tick(server);
            // The orphan check runs after the tick, and only when the tick did not throw.
            if (ghost.orphaned(server)) {
                // The frame is forgotten first; if that already dropped the ghost through the
                // onForget listener, the drop below returns early.
                TrackHostFrames.forget(ghost.plateSubLevelId());
                drop(ghost.plateSubLevelId());
            }
        } catch (RuntimeException e) {
            // Set.add returns true only the first time, so each failing plate logs once while its
            // tick keeps being attempted.
            if (FAILED.add(ghost.plateSubLevelId())) {
                LoconauticsConstants.LOGGER.error(
                        "[turntableghost] plate {} failed to tick, it will keep failing quietly",
                        LogFormat.shortId(ghost.plateSubLevelId()), e);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        store = TurntableGhostStore.get(server);
        // Skips tags that fail to read, and plates that TurntableRegistry already holds.
        for (CompoundTag tag : store.loaded()) {
            GhostTurntable ghost = GhostTurntable.read(tag);
            if (ghost == null || TurntableRegistry.byPlate(ghost.plateSubLevelId()) != null) continue;
            GHOSTS.put(ghost.plateSubLevelId(), ghost);
            if (ghost.turntableScheduleDriven()) TurntableRegistry.register(ghost);
            LoconauticsConstants.LOGGER.info(
                    "[turntableghost] plate {} restored as a ghost at {} degrees",
                    LogFormat.shortId(ghost.plateSubLevelId()),
                    String.format("%.2f", ghost.motion().targetAngleDegrees()));
        }
        // Cleared so the same tags are never adopted twice.
        store.loaded().clear();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        /* turn every live turntable into a ghost before the server goes away */
        for (Source source : new ArrayList<>(LIVE)) ghostify(source);
        markDirty();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Resets all static state so that the next server started in the same process begins
        // empty.
        GHOSTS.clear();
        LIVE.clear();
        FAILED.clear();
        store = null;
        tick = 0;
    }
}
