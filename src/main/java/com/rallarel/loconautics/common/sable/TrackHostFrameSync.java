package com.rallarel.loconautics.common.sable;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.network.packets.train.SubLevelFrameSyncPacket;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the frames of unloaded track hosts saved with the world and in step
 * on the clients.
 *
 * <p>Whenever the set of frames changes, the whole set is sent to all players,
 * at most once every few ticks. A player logging in gets the set from
 * {@link #onPlayerLogin}.
 *
 * <p>After a delay from start, frames whose host is gone are swept
 * periodically and dropped.
 */
@EventBusSubscriber(modid = "loconautics")
public final class TrackHostFrameSync {
    /** Least ticks between two syncs to the clients. */
    private static final int SYNC_INTERVAL_TICKS = 3;

    /** Ticks between two sweeps for frames whose host is gone. */
    private static final int SWEEP_INTERVAL_TICKS = 200;

    /** Ticks after start before sweeps begin. */
    private static final int SWEEP_DELAY_TICKS = 600;

    /**
     * Null outside a running server, so markDirty then does nothing.
     */
    @Nullable
    private static TrackHostFrameStore store;
    private static int tick;
    private static int lastSyncTick;
    private static int lastSignature;
    private static boolean syncNeeded;

    private TrackHostFrameSync() {
    }

    /** Marks the saved frames as changed, if a store is open. */
    public static void markDirty() {
        TrackHostFrameStore current = store;
        if (current != null) {
            current.setDirty();
        }
    }

    /** Sends the frames to the clients on a coming tick. */
    public static void requestSync() {
        syncNeeded = true;
    }

    /** Records the frame of a sub level that was unloaded. */
    public static void onUnloaded(ServerSubLevel sub, ResourceKey<Level> dimension) {
        TrackHostFrames.onUnloaded(sub, dimension);
        syncNeeded = true;
        markDirty();
    }

    /** Notes that a host was loaded again. */
    public static void onLoaded(UUID host) {
        TrackHostFrames.onLoaded(host);
        syncNeeded = true;
        markDirty();
    }

    /**
     * Drops the frame of a host that was removed, both in the runtime map and
     * on the disk. Does nothing if the host has no frame.
     */
    public static void onRemoved(UUID host) {
        // No frame means nothing changes, so there is no sync or save for it.
        if (TrackHostFrames.frameOf(host) == null) {
            return;
        }
        TrackHostFrames.forget(host);
        syncNeeded = true;
        markDirty();
        LoconauticsConstants.LOGGER.info("[turntableghost] host {} was removed, its saved frame is gone",
                LogFormat.shortId(host));
    }

    /** Sweeps orphaned frames now and then, and syncs the frames when they changed. */
    public static void serverTick(MinecraftServer server) {
        tick++;
        // The first sweep runs at tick 800, the first multiple of 200 past 600, then at 1000, 1200
        // and so on.
        if (tick > SWEEP_DELAY_TICKS && tick % SWEEP_INTERVAL_TICKS == 0) {
            for (UUID orphan : TrackHostFrames.orphans()) {
                onRemoved(orphan);
            }
            markDirty();
        }

        // Computed every tick, so changes to the frames that bypass requestSync are also sent.
        int signature = signature();
        if (syncNeeded || signature != lastSignature) {
            // Inside the interval, neither the flag nor the signature is updated, so the send
            // happens on a later tick.
            if (tick - lastSyncTick >= SYNC_INTERVAL_TICKS) {
                lastSyncTick = tick;
                lastSignature = signature;
                syncNeeded = false;
                PacketDistributor.sendToAllPlayers(packet());
            }
        }
    }

    /** A cheap hash of the frames' hosts and angles, to notice changes. */
    private static int signature() {
        // Summing makes the value independent of iteration order. Different sets can give the same
        // sum; then only requestSync triggers a send.
        int hash = 0;
        for (TrackHostFrames.Frame frame : TrackHostFrames.unloaded()) {
            hash += 31 * frame.host().hashCode() + Double.hashCode(frame.angle());
        }
        return hash;
    }

    private static SubLevelFrameSyncPacket packet() {
        List<FramePose> frames = new ArrayList<>();
        for (TrackHostFrames.Frame frame : TrackHostFrames.unloaded()) {
            frames.add(FramePose.of(frame));
        }
        return new SubLevelFrameSyncPacket(frames);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        store = TrackHostFrameStore.get(event.getServer());
        // Loaded frames go into the runtime set, then the list is cleared so they are not restored
        // twice.
        for (TrackHostFrames.Frame frame : store.loaded()) {
            TrackHostFrames.restore(frame);
        }
        store.loaded().clear();
        syncNeeded = true;
    }

    /** Records the frame of every sub level still loaded, so it is saved. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Live sub levels are recorded as unloaded so that the next save writes their frames.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                continue;
            }
            for (SubLevel sub : container.getAllSubLevels()) {
                if (sub instanceof ServerSubLevel server && !server.isRemoved()) {
                    TrackHostFrames.onUnloaded(server, level.dimension());
                }
            }
        }
        markDirty();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Reset everything, so a second session in the same process does not
        // inherit the first one's frames.
        TrackHostFrames.clear();
        store = null;
        tick = 0;
        lastSyncTick = 0;
        lastSignature = 0;
        syncNeeded = false;
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A player who logs in gets the full set at once, outside the sync interval.
            PacketDistributor.sendToPlayer(player, packet());
        }
    }
}
