package com.rallarel.loconautics.trainphysics.storage;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.TrainConsist;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * {@link CarriageStorage} gathered over a consist's carriages and the sub-levels attached to them.
 */
public final class CarriageStorageAccount {

    private CarriageStorageAccount() {
    }

    /**
     * Every distinct item handler reachable from the addressed carriage.
     *
     * @param carriage carriage index, or {@link ConsistAccess#WHOLE_CONSIST} (-1) for the whole consist
     */
    public static List<IItemHandler> itemsFor(ServerLevel level, UUID headId, int carriage) {
        final List<IItemHandler> out = new ArrayList<>();
        // Reference identity also removes a handler reached from more than one sub-level.
        final Set<IItemHandler> seen = identitySet();
        for (ServerSubLevel sub : reachableSubLevels(level, headId, carriage)) {
            for (IItemHandler handler : CarriageStorage.items(sub)) {
                if (seen.add(handler)) {
                    out.add(handler);
                }
            }
        }
        return out;
    }

    /** Every distinct fluid handler reachable from the addressed carriage. */
    public static List<IFluidHandler> fluidsFor(ServerLevel level, UUID headId, int carriage) {
        final List<IFluidHandler> out = new ArrayList<>();
        final Set<IFluidHandler> seen = identitySet();
        for (ServerSubLevel sub : reachableSubLevels(level, headId, carriage)) {
            for (IFluidHandler handler : CarriageStorage.fluids(sub)) {
                if (seen.add(handler)) {
                    out.add(handler);
                }
            }
        }
        return out;
    }

    private static List<ServerSubLevel> reachableSubLevels(ServerLevel level, UUID headId, int carriage) {
        final List<ServerSubLevel> out = new ArrayList<>();
        for (UUID id : reachableSubLevelIds(level, headId, carriage)) {
            // Ids that no longer resolve are dropped without notice.
            final ServerSubLevel sub = SubLevelData.resolve(level, id);
            if (sub != null) {
                out.add(sub);
            }
        }
        return out;
    }

    /**
     * The addressed carriages plus every sub-level connected to them, without crossing into
     * other carriages of the chain. An out-of-range index yields an empty set.
     */
    private static Set<UUID> reachableSubLevelIds(ServerLevel level, UUID headId, int carriage) {
        final List<UUID> chain = TrainConsist.orderedChain(level, headId);
        final Set<UUID> chainSet = new HashSet<>(chain);
        final Set<UUID> anchors;
        // Checked before the range test, since -1 would otherwise count as out of range.
        if (carriage == ConsistAccess.WHOLE_CONSIST) {
            anchors = chainSet;
        } else if (carriage < 0 || carriage >= chain.size()) {
            return Set.of();
        } else {
            anchors = Set.of(chain.get(carriage));
        }
        // Breadth-first walk from the anchors over sub-level connections. The visited set stops
        // cycles.
        final Set<UUID> visited = new HashSet<>(anchors);
        final Deque<UUID> queue = new ArrayDeque<>(anchors);
        while (!queue.isEmpty()) {
            UUID current = queue.poll();
            for (UUID neighbour : TrainConsist.neighbours(level, current)) {
                // Other carriages of the chain are not part of this carriage's storage.
                if (chainSet.contains(neighbour) && !anchors.contains(neighbour)) {
                    continue;
                }
                if (visited.add(neighbour)) {
                    queue.add(neighbour);
                }
            }
        }
        // Anchors are included even if they have no neighbours.
        return visited;
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
