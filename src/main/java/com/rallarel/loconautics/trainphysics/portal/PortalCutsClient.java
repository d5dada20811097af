/*
 * Keeps the client's table of portal cuts per sub-level and answers, during rendering and
 * collision checks, which plot blocks should vanish or be drawn as a seam. put resolves the
 * sub-level in the current client level; if it or its plot bounds are not available yet, the cut
 * waits in PENDING and tick retries it. Once applied, an entry hides or restores Flywheel block
 * entity visuals through syncVisuals and triggers a remesh. tick also picks up plot bounds
 * changes, and every 20 ticks, with tracing on, reports the replacement counters.
 */
package com.rallarel.loconautics.trainphysics.portal;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PortalCutsClient {

    /**
     * One applied cut: the cut itself, the plot bounds it was last synced against, the level it
     * was applied in, and the positions whose block entity visuals have been removed.
     */
    private static final class Entry {
        private PortalCut cut;

        private BoundingBox3ic bounds;

        private final ClientLevel level;

        /**
         * Positions whose visuals were queued for removal; restoreVisuals queues them back, so
         * this set must stay accurate.
         */
        private final Set<BlockPos> hidden = new HashSet<>();

        private Entry(PortalCut cut, BoundingBox3ic bounds, ClientLevel level) {
            this.cut = cut;
            this.bounds = bounds;
            this.level = level;
        }
    }

    /**
     * A copy-on-write list, so the render-time lookups below iterate a snapshot while put, remove
     * and clear change the list.
     */
    private static final List<Entry> ACTIVE = new CopyOnWriteArrayList<>();

    /**
     * Cuts whose sub-level or plot bounds could not be resolved yet, one per sub-level id, so a
     * newer cut for the same body replaces the waiting one.
     */
    private static final Map<UUID, PortalCut> PENDING = new HashMap<>();

    /**
     * AIR, GLASS and UNTOUCHED count replacement outcomes; tickReport reads and zeroes them every
     * 20 ticks.
     */
    private static final AtomicInteger AIR = new AtomicInteger();

    private static final AtomicInteger GLASS = new AtomicInteger();

    private static final AtomicInteger UNTOUCHED = new AtomicInteger();

    private static long clientTicks;

    private PortalCutsClient() {
    }

    public static boolean isEmpty() {
        return ACTIVE.isEmpty();
    }

    /**
     * Visuals are restored before the list is emptied; otherwise block entities hidden by
     * syncVisuals would stay invisible.
     */
    public static void clear() {
        for (Entry entry : new ArrayList<>(ACTIVE)) {
            restoreVisuals(entry);
        }

        ACTIVE.clear();
        PENDING.clear();
    }

    public static void onLevelUnload(ClientLevel level) {
        // All pending cuts are dropped, not only those meant for the unloading level.
        PENDING.clear();

        for (Entry entry : new ArrayList<>(ACTIVE)) {
            if (entry.level == level) {
                restoreVisuals(entry);
                ACTIVE.remove(entry);
            }
        }
    }

    public static void put(PortalCut cut) {
        ClientSubLevel sub = resolve(Minecraft.getInstance().level, cut.subLevelId());
        BoundingBox3ic bounds = sub == null ? null : sub.getPlot()
            .getBoundingBox();

        // No bounds means either the sub-level did not resolve or its plot gave no box; the cut is
        // parked and retried on each tick.
        if (bounds == null) {
            PENDING.put(cut.subLevelId(), cut);
            // Logging is limited to once per 20 client ticks per body, since tick retries every
            // pending cut every tick.
            if (PortalTrace.due("clientput" + cut.subLevelId(), clientTicks, 20)) {
                PortalTrace.log("client cut dropped body={} resolves={} bounds={}",
                    PortalTrace.id(cut.subLevelId()),
                    sub != null,
                    bounds);
            }
            return;
        }

        PENDING.remove(cut.subLevelId());

        // Entries applied in a level other than the current one are dropped with their visuals
        // restored before anything new is added.
        for (Entry stale : new ArrayList<>(ACTIVE)) {
            if (stale.level != Minecraft.getInstance().level) {
                restoreVisuals(stale);
                ACTIVE.remove(stale);
            }
        }

        Entry existing = find(cut.subLevelId());
        // A resend with the same cut and the same bounds does nothing, avoiding a visuals sync and
        // remesh each time the server repeats a cut.
        if (existing != null && existing.cut.equals(cut) && bounds.equals(existing.bounds)) return;

        if (existing == null) {
            existing = new Entry(cut, new BoundingBox3i(bounds), Minecraft.getInstance().level);
            ACTIVE.add(existing);
        } else {
            existing.cut = cut;
            existing.bounds = new BoundingBox3i(bounds);
        }

        PortalTrace.log("client cut applied body={} axis={} cutoff={} positive={}",
            PortalTrace.id(cut.subLevelId()),
            cut.axis(),
            cut.cutoff(),
            cut.positive());
        // Visuals are synced before the remesh, so block entities in the cut region are queued out
        // alongside the rebuilt mesh.
        syncVisuals(sub, existing);
        remesh(sub);
    }

    public static void remove(UUID subLevelId) {
        PENDING.remove(subLevelId);

        Entry existing = find(subLevelId);
        if (existing == null) return;

        PortalTrace.log("client cut removed body={}", PortalTrace.id(subLevelId));
        restoreVisuals(existing);
        ACTIVE.remove(existing);
        // The sub-level is resolved through the entry's own level, so a cut applied in another
        // level still gets its mesh rebuilt if it resolves there.
        remesh(resolve(existing.level, subLevelId));
    }

    /**
     * Returns the block state to draw instead of original, or null to keep it. The first
     * current-level entry whose bounds contain pos decides: hidden gives air, a non-air seam block
     * gives purple glass, and anything else is counted as untouched. Air on the seam stays air.
     */
    public static BlockState replacement(BlockPos pos, BlockState original) {
        for (Entry entry : ACTIVE) {
            if (entry.level != Minecraft.getInstance().level) continue;
            if (!contains(entry.bounds, pos)) continue;

            if (entry.cut.hidden(pos.getX(), pos.getY(), pos.getZ())) {
                AIR.incrementAndGet();
                return Blocks.AIR.defaultBlockState();
            }

            if (!original.isAir() && entry.cut.seam(pos.getX(), pos.getY(), pos.getZ())) {
                GLASS.incrementAndGet();
                return Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
            }

            UNTOUCHED.incrementAndGet();
            return null;
        }

        return null;
    }

    /**
     * Plot coordinates are floored by BlockPos.containing, so (3.7, -0.2, 5.0) checks block (3,
     * -1, 5); as in replacement, only the first containing entry answers.
     */
    public static boolean hiddenAtPlot(double x, double y, double z) {
        if (ACTIVE.isEmpty()) return false;

        BlockPos pos = BlockPos.containing(x, y, z);
        for (Entry entry : ACTIVE) {
            if (entry.level != Minecraft.getInstance().level) continue;
            if (!contains(entry.bounds, pos)) continue;
            return entry.cut.hidden(pos.getX(), pos.getY(), pos.getZ());
        }

        return false;
    }

    /**
     * Same lookup as hiddenAtPlot, but asks the cut whether the block has no collider.
     */
    public static boolean cutAtPlot(double x, double y, double z) {
        if (ACTIVE.isEmpty()) return false;

        BlockPos pos = BlockPos.containing(x, y, z);
        for (Entry entry : ACTIVE) {
            if (entry.level != Minecraft.getInstance().level) continue;
            if (!contains(entry.bounds, pos)) continue;
            return entry.cut.noCollider(pos.getX(), pos.getY(), pos.getZ());
        }

        return false;
    }

    /**
     * Takes world coordinates: the inverse of the sub-level's render pose maps them into plot
     * space before flooring. Unlike the plot lookups, the entry's level is not compared with the
     * current one.
     */
    public static boolean hiddenAtWorld(ClientSubLevel sub, double x, double y, double z) {
        if (ACTIVE.isEmpty()) return false;

        Entry entry = find(sub.getUniqueId());
        if (entry == null) return false;

        Vec3 local = sub.renderPose()
            .transformPositionInverse(new Vec3(x, y, z));
        return entry.cut.hidden(Mth.floor(local.x), Mth.floor(local.y), Mth.floor(local.z));
    }

    public static boolean hiddenForBody(UUID subLevelId, double x, double y, double z) {
        if (ACTIVE.isEmpty() || subLevelId == null) return false;

        ClientSubLevel sub = resolve(Minecraft.getInstance().level, subLevelId);

        return sub != null && hiddenAtWorld(sub, x, y, z);
    }

    /**
     * Walks every block entity of the sub-level; those that are hidden or on the seam get their
     * visual removed, and those no longer covered get it back.
     */
    private static void syncVisuals(ClientSubLevel sub, Entry entry) {
        VisualizationManager manager = VisualizationManager.get(Minecraft.getInstance().level);
        if (manager == null) return;

        for (BlockEntity be : SubLevelBlocks.blockEntities(sub)) {
            BlockPos pos = be.getBlockPos();
            boolean gone = entry.cut.hidden(pos.getX(), pos.getY(), pos.getZ())
                    || entry.cut.seam(pos.getX(), pos.getY(), pos.getZ());
            // add returns true only the first time, so a visual is queued for removal once; remove
            // returns true only for positions hidden earlier, so untouched block entities are
            // never re-added.
            if (gone && entry.hidden.add(pos.immutable())) {
                manager.blockEntities()
                    .queueRemove(be);
            } else if (
                !gone
                    && entry.hidden.remove(pos)
            )
                manager.blockEntities()
                    .queueAdd(be);

        }
    }

    /**
     * Re-adds visuals for recorded positions when the sub-level and manager are still available;
     * either way the record is emptied, since the entry is being dropped.
     */
    private static void restoreVisuals(Entry entry) {
        ClientSubLevel sub = resolve(entry.level, entry.cut.subLevelId());
        VisualizationManager manager = VisualizationManager.get(entry.level);

        if (sub != null && manager != null) {
            for (BlockEntity be : SubLevelBlocks.blockEntities(sub)) {
                if (entry.hidden.contains(be.getBlockPos())) manager.blockEntities()
                    .queueAdd(be);
            }

            entry.hidden.clear();
            return;
        }

        entry.hidden.clear();
    }

    /**
     * Both ends inclusive on every axis.
     */
    private static boolean contains(BoundingBox3ic bounds, BlockPos pos) {
        return pos.getX() >= bounds.minX() && pos.getX() <= bounds.maxX()
            && pos.getY() >= bounds.minY()
            && pos.getY() <= bounds.maxY()
            && pos.getZ() >= bounds.minZ()
            && pos.getZ() <= bounds.maxZ();
    }

    private static Entry find(UUID subLevelId) {
        for (Entry entry : ACTIVE) {
            if (entry.cut.subLevelId()
                .equals(subLevelId)) return entry;
        }

        return null;
    }

    private static ClientSubLevel resolve(ClientLevel level, UUID subLevelId) {
        if (level == null) return null;

        SubLevelContainer container = SubLevelContainer.getContainer(level);

        // A missing container, an unknown id or a non-client sub-level all give null.
        return container != null && container.getSubLevel(subLevelId) instanceof ClientSubLevel sub ? sub : null;
    }

    private static void remesh(ClientSubLevel sub) {
        if (sub != null && sub.getRenderData() != null) sub.getRenderData()
            .rebuild();
    }

    private static void tickReport() {
        clientTicks++;
        // clientTicks advances every tick even with tracing off, because put also uses it to limit
        // its log.
        if (!PortalTrace.on() || clientTicks % 20 != 0) return;

        ClientLevel level = Minecraft.getInstance().level;

        PortalTrace.log(
            "client cuts={} replacedAir={} replacedGlass={} untouched={} level={}",
            ACTIVE.size(),
            AIR.getAndSet(0),
            GLASS.getAndSet(0),
            UNTOUCHED.getAndSet(0),
            level == null ? "none" : level.dimension()
                .location());

        for (Entry entry : ACTIVE) {
            ClientSubLevel sub = resolve(level, entry.cut.subLevelId());

            PortalTrace.log(
                "client cut body={} sameLevel={} resolves={} axis={} cutoff={} positive={} hiddenBlockEntities={} bounds={}",
                PortalTrace.id(entry.cut.subLevelId()),
                entry.level == level,
                sub != null,
                entry.cut.axis(),
                entry.cut.cutoff(),
                entry.cut.positive(),
                entry.hidden.size(),
                entry.bounds);
        }
    }

    public static void tick() {
        // Iterates a copy because put removes a cut from PENDING once it resolves.
        if (!PENDING.isEmpty()) for (PortalCut cut : List.copyOf(PENDING.values())) put(cut);

        ClientLevel level = Minecraft.getInstance().level;

        for (Entry entry : ACTIVE) {
            if (entry.level != level) continue;

            ClientSubLevel sub = resolve(level, entry.cut.subLevelId());
            BoundingBox3ic bounds = sub == null ? null : sub.getPlot()
                .getBoundingBox();
            // Only a change of plot bounds triggers work here; cut changes arrive through put.
            if (bounds == null || bounds.equals(entry.bounds)) continue;

            entry.bounds = new BoundingBox3i(bounds);
            syncVisuals(sub, entry);
            remesh(sub);
        }

        tickReport();
    }
}
