package com.rallarel.loconautics.trainphysics.portal;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Holds a train at a portal's entry (server side). Two mechanisms:
 *
 * <ul>
 *   <li><b>Train hold</b> — a {@link SubLevelLoadingTicketType sub-level ticket} force-loads the
 *       train's host sub-level in its home dimension until {@link #release} is called.</li>
 *   <li><b>Far-side readiness</b> — a short-lived chunk ticket around the exit so the destination
 *       terrain is loaded, and a check whether the chunks around the exit are present.</li>
 * </ul>
 */
public final class PortalHold {
    /** Held-at-portal force-load ticket; carries no per-ticket payload. */
    private static final SubLevelLoadingTicketType<Unit> HELD_AT_PORTAL = SubLevelLoadingTicketType.create(
            LoconauticsConstants.id("portal_entry"), Unit.CODEC);

    /**
     * Chunk tickets with the same position compare equal by packed chunk long. The 300-tick
     * lifetime means the ticket lapses unless holdFarChunks keeps re-adding it.
     */
    private static final TicketType<ChunkPos> FAR_SIDE =
            TicketType.create("loconautics_portal_far", Comparator.comparingLong(ChunkPos::toLong), 300);

    /** Region ticket radius used around the far exit chunk. */
    private static final int FAR_TICKET_RADIUS = 3;

    /** Chunk radius (square) around the exit chunk that must be loaded before the far side counts as ready. */
    private static final int FAR_READY_RADIUS = 2;

    /** subLevelId → home dimension of every train currently held. Lets {@link #release} close the
     *  ticket from the UUID alone and makes a second {@link #hold} for the same train a no-op. */
    private static final Map<UUID, ResourceKey<Level>> HELD = new HashMap<>();

    private PortalHold() {}

    /**
     * Hold the train's host sub-level loaded in its home dimension until {@link #release}. A re-call
     * for a train already held is a no-op, as is a call when the sub-level can't be resolved.
     */
    public static void hold(ServerLevel home, UUID subLevelId) {
        // Checked before resolving anything, so a repeat call never adds a second force-load
        // ticket for the same train.
        if (HELD.containsKey(subLevelId)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(home);
        ServerSubLevel sub = SubLevelData.resolve(home, subLevelId);
        // Nothing is recorded when a lookup fails, so a later hold call for the same train tries
        // again.
        if (container == null || sub == null || sub.isRemoved()) return;
        container.addForceLoadTicket(sub, HELD_AT_PORTAL, Unit.INSTANCE);
        // Recorded only after the ticket is added, so release can find the home dimension from the
        // UUID alone.
        HELD.put(subLevelId, home.dimension());
    }

    /**
     * (Re-)add a short-lived chunk ticket around the far portal's exit so it loads, and report
     * whether every chunk within {@link #FAR_READY_RADIUS} of the exit chunk is loaded.
     */
    public static boolean holdFarChunks(ServerLevel far, double x, double y, double z) {
        BlockPos a = BlockPos.containing(x, y, z);
        ChunkPos c = new ChunkPos(a);
        // The ticket radius (3) is wider than the readiness square (radius 2, i.e. 5x5 = 25
        // chunks), so the checked chunks sit inside the ticketed area.
        far.getChunkSource().addRegionTicket(FAR_SIDE, c, FAR_TICKET_RADIUS, c);
        for (int dx = -FAR_READY_RADIUS; dx <= FAR_READY_RADIUS; dx++) {
            for (int dz = -FAR_READY_RADIUS; dz <= FAR_READY_RADIUS; dz++) {
                // getChunkNow only reports chunks already loaded and does not load them. The first
                // missing chunk ends the check with false.
                if (far.getChunkSource().getChunkNow(c.x + dx, c.z + dz) == null) return false;
            }
        }
        return true;
    }

    /**
     * Close the train's hold ticket so it is no longer force-loaded. Releasing a train that was
     * never held is a no-op.
     */
    public static void release(MinecraftServer server, UUID subLevelId) {
        // The entry is removed before any lookup, so a train is forgotten even when its level or
        // sub-level can no longer be found.
        ResourceKey<Level> home = HELD.remove(subLevelId);
        if (home == null || server == null) return; // never held → nothing to close
        ServerLevel level = server.getLevel(home);
        ServerSubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        ServerSubLevel sub = level == null ? null : SubLevelData.resolve(level, subLevelId);
        if (container != null && sub != null && !sub.isRemoved()) {
            container.removeForceLoadTicket(sub, HELD_AT_PORTAL, Unit.INSTANCE);
        }
    }

    /** Close every open hold ticket. */
    public static void releaseAll(MinecraftServer server) {
        // A copy of the keys is needed because release removes from HELD. Iterating the live key
        // set would throw ConcurrentModificationException.
        for (UUID id : new ArrayList<>(HELD.keySet())) release(server, id);
    }

    /** Release every held train that is not in {@code stillEntering}. */
    public static void sweep(MinecraftServer server, Set<UUID> stillEntering) {
        // This iterates a copy for the same reason as releaseAll.
        for (UUID id : new ArrayList<>(HELD.keySet())) {
            if (!stillEntering.contains(id)) release(server, id);
        }
    }
}
