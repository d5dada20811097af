/*
 * Records ids of sub levels removed with reason REMOVED, as reported to the observer that watch
 * registers. Sub levels that SableTeleportation reports as in flight are skipped, and contains
 * then answers for any id.
 */
package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.common.sable.SableTeleportation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/// Tracks sublevels that were removed, ignoring those that are in flight during a teleport.
public final class RemovedSubLevels {

    /**
     * Static and shared by every container passed to watch; nothing here ever removes an id.
     */
    private static final Set<UUID> REMOVED = ConcurrentHashMap.newKeySet();

    private RemovedSubLevels() { }

    public static void watch(ServerSubLevelContainer container) {
        container.addObserver(new SubLevelObserver() {
            public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
                if (reason == SubLevelRemovalReason.REMOVED && !SableTeleportation.isInFlight(subLevel.getUniqueId())) {
                    REMOVED.add(subLevel.getUniqueId());
                }
            }
        });
    }

    /// Whether the given sublevel was removed.
    public static boolean contains(@Nullable UUID subLevelId) {
        // Null ids are never recorded, so they always report false.
        return subLevelId != null && REMOVED.contains(subLevelId);
    }
}
