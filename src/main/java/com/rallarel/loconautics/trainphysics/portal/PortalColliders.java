package com.rallarel.loconautics.trainphysics.portal;

import com.rallarel.loconautics.common.sable.SubLevelData;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Strips block colliders on the masked side of each carriage's portal cut and puts them back when
 * the cut moves or is cleared.
 */
public final class PortalColliders {

    private PortalColliders() {}

    // last cut fed to each plot - restored when a cut moves or the carriage is cleared
    private record Applied(ServerLevel level, PortalCut cut) {}
    private static final Map<UUID, Applied> APPLIED = new HashMap<>();

    /**
     * Returns the number of colliders stripped, 0 if the sub-level is gone, or -1 if nothing
     * changed.
     */
    public static int apply(ServerLevel level, UUID subLevelId, PortalCut cut) {
        ServerSubLevel sub = SubLevelData.resolve(level, subLevelId);
        BoundingBox3ic box = sub == null ? null : sub.getPlot().getBoundingBox();
        if (box == null) {                // despawned - forget without touching blocks
            APPLIED.remove(subLevelId);
            return 0;
        }
        // The new cut is recorded before the comparison, so the table is current even on the early
        // return.
        Applied prev = APPLIED.put(subLevelId, new Applied(level, cut));
        PortalCut prevCut = prev == null ? null : prev.cut();
        // The dirty flag is only consumed when the cut is unchanged, because the short-circuit
        // skips the remove otherwise.
        if (cut.equals(prevCut) && !DIRTY.remove(subLevelId)) return -1;

        // restore the colliders of cells the old cut masked but the new cut no longer does
        if (prevCut != null) restoreRange(level, box, prevCut, cut);

        long scene = Rapier3D.getSceneHandle(level);
        int removed = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Visits the whole plot bounding box, so cost grows with plot volume.
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (!cut.noCollider(x, y, z)) continue;
                    // Air cells have no collider to strip and are not counted.
                    if (level.getBlockState(mp.set(x, y, z)).isAir()) continue;
                    removed++;
                    // Stripping writes straight to the Rapier scene, while restoring goes through
                    // the pipeline's block-change path.
                    Rapier3D.changeBlock(scene, x, y, z, 0);   // block's collider -> air shape
                }
        return removed;
    }

    // is this world block on the far (portalled) side of any tracked carriage's cut?
    public static boolean hiddenAt(ServerLevel level, BlockPos pos) {
        if (APPLIED.isEmpty()) return false;
        for (Map.Entry<UUID, Applied> e : APPLIED.entrySet()) {
            Applied ap = e.getValue();
            if (ap.level() != level) continue;
            var sub = SubLevelData.resolve(level, e.getKey());
            var box = sub == null ? null : sub.getPlot().getBoundingBox();
            if (box == null) continue;
            if (pos.getX() < box.minX() || pos.getX() > box.maxX()
                    || pos.getY() < box.minY() || pos.getY() > box.maxY()
                    || pos.getZ() < box.minZ() || pos.getZ() > box.maxZ()) continue;
            // The first matching carriage in the same level decides. Overlapping boxes of other
            // carriages are not consulted.
            return ap.cut().hidden(pos.getX(), pos.getY(), pos.getZ());
        }
        return false;
    }

    // force the next apply() to rebuild even if the cut is unchanged
    public static void invalidate(UUID subLevelId) {
        // Untracked carriages are never marked, so the flag can't outlive a cleared entry.
        if (APPLIED.containsKey(subLevelId)) DIRTY.add(subLevelId);
    }
    private static final Set<UUID> DIRTY = new HashSet<>();

    // forget every tracked cut without restoring any colliders
    public static void clearAll() {
        APPLIED.clear();
        DIRTY.clear();
    }

    // stop tracking this carriage and restore the colliders its cut removed
    public static void clear(UUID subLevelId) {
        DIRTY.remove(subLevelId);
        Applied prev = APPLIED.remove(subLevelId);
        if (prev == null) return;
        ServerSubLevel sub = SubLevelData.resolve(prev.level(), subLevelId);
        BoundingBox3ic box = sub == null ? null : sub.getPlot().getBoundingBox();
        // If the sub-level is already gone, its stripped colliders are not restored.
        if (box != null) restoreRange(prev.level(), box, prev.cut(), null);
    }

    // feed every non-air cell the OLD cut masked but the NEW cut does not back into the
    // physics pipeline as an air -> block change, so it gets its collider again
    private static void restoreRange(ServerLevel level, BoundingBox3ic box,
            PortalCut was, PortalCut now) {
        PhysicsPipeline pipe = pipelineOf(level);
        if (pipe == null) return;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (!was.noCollider(x, y, z)) continue;          // never ours
                    if (now != null && now.noCollider(x, y, z)) continue;  // still masked
                    BlockState state = level.getBlockState(mp.set(x, y, z));
                    if (state.isAir()) continue;
                    // Reported as a change from air to the real state, which gives the cell its
                    // collider again. Local coordinates use the low four bits, e.g. x = -3 becomes
                    // 13.
                    pipe.handleBlockChange(SectionPos.of(mp), null, x & 0xF, y & 0xF, z & 0xF,
                        Blocks.AIR.defaultBlockState(), state);
                }
    }

    // null when the level has no sub-level container
    private static PhysicsPipeline pipelineOf(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.physicsSystem().getPipeline();
    }
}
