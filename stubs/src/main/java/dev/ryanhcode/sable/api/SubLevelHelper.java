// Stand-in for Sable: dev.ryanhcode.sable.api.SubLevelHelper, relations between sub-levels.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;

public final class SubLevelHelper {
    private SubLevelHelper() {
    }

    /** The sub-level and every one its block entities depend on, directly or through others, to load together. */
    public static List<ServerSubLevel> getLoadingDependencyChain(ServerSubLevel subLevel) {
        Set<ServerSubLevel> seen = new LinkedHashSet<>();
        Deque<ServerSubLevel> queue = new ArrayDeque<>();
        seen.add(subLevel);
        queue.add(subLevel);
        while (!queue.isEmpty()) {
            ServerSubLevel sub = queue.poll();
            BoundingBox3ic box = sub.getPlot().getBoundingBox();
            if (box.volume() <= 0) continue;
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                if (!(sub.getLevel().getBlockEntity(pos) instanceof BlockEntitySubLevelActor actor)) continue;
                for (SubLevel dependency : actor.sable$getConnectionDependencies()) {
                    if (dependency instanceof ServerSubLevel server && !server.isRemoved() && seen.add(server)) queue.add(server);
                }
            }
        }
        return new ArrayList<>(seen);
    }
}
