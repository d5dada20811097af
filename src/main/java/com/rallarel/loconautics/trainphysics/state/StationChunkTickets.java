package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Forces the chunks around the station a train is stopped or held at, for <b>both</b> the
 * real and the ghost train.
 *
 * <p>Tickets are keyed to the train id, so release drops <b>every</b> chunk the train holds.
 */
public final class StationChunkTickets {

    /** Chunks held on each side of the station chunk. */
    public static final int RADIUS_CHUNKS = 1;

    /**
     * How long a capped hold may stay at one center before it is released and the train
     * is capped out.
     */
    public static final int MAX_DWELL_TICKS = 6000;

    /** train id -> the level, center and chunks it holds. */
    private static final Map<UUID, Held> HELD = new HashMap<>();

    /**
     * Trains whose hold hit the dwell cap. They get no new station ticket until the cap
     * is cleared.
     */
    private static final Set<UUID> CAPPED = new HashSet<>();

    /** The held center, when the hold began, and the chunks it holds. */
    private record Held(ServerLevel level, ChunkPos center, long sinceTick,
                        Set<ChunkPos> chunks) {}

    /** One pinned chunk in one level. */
    private record ChunkKey(ServerLevel level, long chunk) {}

    /**
     * Called once per chunk of the square around a center, with chunk (not block) coordinates.
     */
    @FunctionalInterface
    private interface ChunkAction {
        void run(int chunkX, int chunkZ);
    }

    /**
     * Stays null until register runs; while it is null, no ticket is added or removed and acquire
     * records no hold.
     */
    private static TicketController controller;

    /** Upper bound on diagnostic log lines. */
    private static final int MAX_WHY_LINES = 300;
    /**
     * One budget shared by release and logWhy. It only ever increases, so logging stops for good
     * after MAX_WHY_LINES lines.
     */
    private static int why;

    private StationChunkTickets() {}

    public static void register(net.neoforged.neoforge.common.world.chunk
                                    .RegisterTicketControllersEvent event) {
        // On load, drop every entity-owned ticket left over; holds are re-earned at runtime.
        controller = new net.neoforged.neoforge.common.world.chunk.TicketController(
            LoconauticsConstants.id("station_dwell"),
            (level, helper) -> {
                // Tickets are forced with the train id as owner, so they show up here as entity
                // tickets and none survive a reload.
                for (java.util.UUID owner : helper.getEntityTickets().keySet()) {
                    helper.removeAllTickets(owner);
                }
            });
        event.register(controller);
    }

    /**
     * Updates the train's hold: a ghost-hold anchor first, otherwise the station it is
     * stopped or held at, if station chunk loading is enabled.
     */
    public static void update(SableTrain train) {
        BlockPos ghostHold = TrainResidency.ghostHoldAnchor(train);
        // A ghost-hold anchor wins over the station, and it applies even when station chunk
        // loading is off.
        BlockPos anchor = ghostHold != null ? ghostHold : stationAnchorIfEnabled(train);
        if (anchor == null) {
            // Nothing to anchor to: the next dwell starts uncapped.
            CAPPED.remove(train.id());
            // A recently embodied chain keeps its grace hold; only without one is everything
            // released.
            if (holdChainAfterEmbody(train)) return;
            release(train.id(), "nothing left to hold chunks for");
            return;
        }

        // A ghost whose pull is blocked holds nothing.
        if (train.isGhost() && TrainResidency.pullBlocked(train)) {
            release(train.id(), "sable flapped this body");
            return;
        }

        // Ghost holds count toward the dwell cap only when the body is lost; acquire gets that as
        // its capped flag.
        if (ghostHold != null) {
            // Only a lost body counts toward the cap; one that still has it is uncapped.
            boolean lost = TrainResidency.bodyLost(train);
            if (!lost) {
                CAPPED.remove(train.id());
            } else if (CAPPED.contains(train.id())) {
                return;
            }
            acquire(train, new ChunkPos(anchor), lost);
            return;
        }

        // A capped train was already released when it hit the cap, so here it just stays without a
        // ticket.
        if (CAPPED.contains(train.id())) return;

        // Station holds always count toward the dwell cap.
        acquire(train, new ChunkPos(anchor), true);
        // Merges the chain chunks into the station hold just made, keeping its center and start
        // tick.
        holdChainAfterEmbody(train);
    }

    /**
     * Holds the cart chain's chunks for a short while after the train is embodied again,
     * merged into the train's existing hold. Returns whether it holds anything.
     */
    private static boolean holdChainAfterEmbody(SableTrain train) {
        // Grace window is 100 ticks after embodiment.
        if (!TrainResidency.embodiedWithin(train, 100L) || controller == null) return false;

        Set<ChunkPos> need = TrainResidency.chainChunks(train);
        if (need.isEmpty()) return false;

        ServerLevel level = train.level();
        Held held = HELD.get(train.id());
        Set<ChunkPos> chunks = new HashSet<>(need);
        ChunkPos center;
        long since = level.getGameTime();
        if (held == null) {
            // The center comes from HashSet iteration order, so any chain chunk may end up as the
            // center.
            center = need.iterator().next();
        } else if (held.level() != level) {
            // Drops the tickets in the old level. The chain chunks are then forced fresh in the
            // new level, and the dwell start resets to now.
            release(train.id(), "level changed");
            center = held.center();
        } else {
            chunks.addAll(held.chunks());
            center = held.center();
            // Keeps the original start tick so that merging chain chunks does not restart the
            // dwell cap.
            since = held.sinceTick();
        }

        // Only chunks not already held get a new ticket.
        Set<ChunkPos> already = held != null && held.level() == level
            ? held.chunks() : Set.of();
        for (ChunkPos p : chunks) {
            if (!already.contains(p)) controller.forceChunk(level, train.id(), p.x, p.z, true, true);
        }
        HELD.put(train.id(), new Held(level, center, since, chunks));
        // Logs only a new hold, not a merge into an existing one.
        if (held == null) logWhy("grace hold", train, chunks);
        return true;
    }

    /** Lets the train get a station ticket again. */
    public static void clearCap(UUID trainId) {
        CAPPED.remove(trainId);
    }

    public static void release(UUID trainId, String reason) {
        // Removing the entry first makes a second release of the same train a no-op.
        Held held = HELD.remove(trainId);
        if (held == null) return;

        if (why < MAX_WHY_LINES) {
            why++;
            LoconauticsConstants.LOGGER.info("[thrashwhy] release train={} reason={} chunks={}",
                com.rallarel.loconautics.foundation.LogFormat.shortId(trainId), reason,
                held.chunks().size());
        }
        dropTickets(trainId, held);
    }

    /** Drops every ticket and forgets every cap. */
    public static void releaseAll() {
        for (Map.Entry<UUID, Held> held : new HashMap<>(HELD).entrySet()) {
            dropTickets(held.getKey(), held.getValue());
        }
        HELD.clear();
        CAPPED.clear();
    }

    /** Releases the holds and caps of trains that are no longer live. */
    public static void retain(Set<UUID> live) {
        CAPPED.retainAll(live);
        // Iterates a copy because release removes entries from HELD.
        for (UUID id : new HashMap<>(HELD).keySet()) {
            if (!live.contains(id)) release(id, "train is gone");
        }
    }

    /** Status line for one train. */
    public static String describe(SableTrain train) {
        Held held = HELD.get(train.id());
        if (held == null) {
            if (!LoconauticsConfig.STATION_LOAD_CHUNKS.get()) return "station chunk loading is off";
            if (waitsForStationUnloaded(train)) return "no station ticket, the schedule waits for the station to unload";
            return CAPPED.contains(train.id()) ? "station ticket capped out" : "no station ticket";
        }
        return "holding " + held.chunks().size() + " chunks at " + held.center();
    }

    /** One line of chunk load over all trains. */
    public static String summary() {
        // Keying by level and chunk counts a chunk shared by several trains once. Two trains at
        // the same station pin 9 distinct chunks, not 18.
        Set<ChunkKey> chunks = new HashSet<>();
        for (Held held : HELD.values()) {
            for (ChunkPos chunk : held.chunks()) {
                chunks.add(new ChunkKey(held.level(), chunk.toLong()));
            }
        }
        return HELD.size() + " train(s) holding station chunks, " + chunks.size()
            + " distinct chunk(s) pinned, " + CAPPED.size() + " capped out";
    }

    private static void dropTickets(UUID trainId, Held held) {
        if (controller == null) return;
        for (ChunkPos chunk : held.chunks()) {
            // Removal passes ticking=true to match how every ticket here was added.
            controller.forceChunk(held.level(), trainId, chunk.x, chunk.z, false, true);
        }
    }

    private static void acquire(SableTrain train, ChunkPos center, boolean capped) {
        ServerLevel level = train.level();
        Held held = HELD.get(train.id());
        long now = level.getGameTime();

        // Levels are compared by identity. Same center in the same level keeps the existing
        // tickets and start tick.
        if (held != null && held.center().equals(center) && held.level() == level) {
            // Same center already held: only the dwell cap is checked.
            if (capped && now - held.sinceTick() > MAX_DWELL_TICKS) {
                // Capped before release, so the next update skips this train instead of
                // re-acquiring.
                CAPPED.add(train.id());
                release(train.id(), "dwell cap of " + MAX_DWELL_TICKS + " ticks reached");
                LoconauticsConstants.LOGGER.info("[ghostedge] chunk hold capped train={} ticks={} ghost={}",
                    com.rallarel.loconautics.foundation.LogFormat.shortId(train.id()), now - held.sinceTick(), train.isGhost());
            }
            return;
        }
        // A new center drops the whole hold, including any merged chain chunks.
        if (held != null) release(train.id(), "station moved");
        if (controller == null) return;

        Set<ChunkPos> chunks = new HashSet<>();
        // RADIUS_CHUNKS 1 gives a 3x3 square. Center (10,-4) forces x 9..11 and z -5..-3, 9
        // chunks.
        forEachChunk(center, (cx, cz) -> {
            // Ticking tickets, so the block entities in this 3x3 keep ticking.
            controller.forceChunk(level, train.id(), cx, cz, true, true);
            chunks.add(new ChunkPos(cx, cz));
        });
        // The dwell clock starts at this tick for each new center.
        HELD.put(train.id(), new Held(level, center, now, chunks));
        logWhy(train.isGhost() ? "ghost station hold" : "station hold", train, chunks);
    }

    private static void logWhy(String what, SableTrain train, Set<ChunkPos> chunks) {
        if (why >= MAX_WHY_LINES) return;
        why++;
        LoconauticsConstants.LOGGER.info(
            "[thrashwhy] {} train={} ghost={} stationState={} scheduleHold={} chunks={}",
            what, com.rallarel.loconautics.foundation.LogFormat.shortId(train.id()), train.isGhost(), train.stationState(),
            train.scheduleHold(), chunks);
    }

    /** The config switch, checked where the hold is APPLIED. Release lives in
     *  the branches of {@link #update} and does not route through here. */
    private static BlockPos stationAnchorIfEnabled(SableTrain train) {
        return LoconauticsConfig.STATION_LOAD_CHUNKS.get() ? stationAnchor(train) : null;
    }

    /**
     * Where this train is holding, or null if it is driving or holds nowhere.
     */
    private static BlockPos stationAnchor(SableTrain train) {
        // Either state is enough: stopped at a station, or held by the schedule.
        if (train.stationState() != SableTrain.StationState.STOPPED && !train.scheduleHold()) {
            return null;
        }
        // A schedule waiting for the station to unload gets no anchor, so no ticket keeps the
        // station loaded.
        if (waitsForStationUnloaded(train)) return null;

        GlobalStation station = train.stoppedAt();
        return station == null ? null : station.getBlockEntityPos();
    }

    private static boolean waitsForStationUnloaded(SableTrain train) {
        SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
        return runtime != null && runtime.waitsForStationUnloaded();
    }

    private static void forEachChunk(ChunkPos center, ChunkAction action) {
        // Bounds are inclusive on both sides.
        for (int cx = center.x - RADIUS_CHUNKS; cx <= center.x + RADIUS_CHUNKS; cx++) {
            for (int cz = center.z - RADIUS_CHUNKS; cz <= center.z + RADIUS_CHUNKS; cz++) {
                action.run(cx, cz);
            }
        }
    }
}
