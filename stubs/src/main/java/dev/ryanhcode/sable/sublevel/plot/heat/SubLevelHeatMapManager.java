// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager, finds sub-levels whose blocks came apart or are all gone.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class SubLevelHeatMapManager {
    /** Told of a group of blocks that came apart from the rest of its sub-level. */
    @FunctionalInterface
    public interface SplitListener {
        void onSplit(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks);
    }

    private static final List<SplitListener> LISTENERS = new CopyOnWriteArrayList<>();

    private final ServerSubLevelContainer container;
    /** Sub-levels that lost a block since the last tick. */
    private final Set<ServerSubLevel> changed = new LinkedHashSet<>();

    public SubLevelHeatMapManager(ServerSubLevelContainer container) {
        this.container = container;
    }

    public static void addSplitListener(SplitListener listener) {
        LISTENERS.add(listener);
    }

    /** A block of the sub-level's plot was removed; its blocks are looked at on the next tick. */
    public void onBlockRemoved(ServerSubLevel subLevel) {
        this.changed.add(subLevel);
    }

    /**
     * Each sub-level that lost blocks: with none left it is removed; with its blocks fallen into unconnected groups, the
     * largest stays and every other group is told to the listeners (while still in the sub-level), then moved into a
     * sub-level of its own, posed where it was. The plot's box shrinks to the blocks that stay.
     */
    public void tick() {
        List<ServerSubLevel> batch = new ArrayList<>(this.changed);
        this.changed.clear();
        ServerLevel level = this.container.getLevel();
        for (ServerSubLevel subLevel : batch) {
            if (subLevel.isRemoved()) continue;
            List<Set<BlockPos>> groups = groups(subLevel);
            if (groups.isEmpty()) {
                this.container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
                continue;
            }
            groups.sort(Comparator.comparingInt(group -> -group.size()));
            for (Set<BlockPos> group : groups.subList(1, groups.size())) {
                BoundingBox3i bounds = boundsOf(group);
                for (SplitListener listener : LISTENERS) listener.onSplit(level, bounds, group);
                ServerSubLevel part = SubLevelAssemblyHelper.moveIntoNewSubLevel(level, group.iterator().next(), group, bounds);
                if (part != null) {
                    SubLevelAssemblyHelper.kickFromContainingSubLevel(level, this.container.physicsSystem(),
                            this.container.physicsSystem().getPipeline(), part, subLevel);
                }
            }
            subLevel.getPlot().clearBounds();
            for (BlockPos pos : groups.get(0)) subLevel.getPlot().expandBounds(pos);
        }
    }

    /** The plot's blocks in face-connected groups. */
    private static List<Set<BlockPos>> groups(ServerSubLevel subLevel) {
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        Set<BlockPos> blocks = new HashSet<>();
        if (box.volume() > 0) {
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                if (!subLevel.getLevel().getBlockState(pos).isAir()) blocks.add(pos.immutable());
            }
        }
        List<Set<BlockPos>> groups = new ArrayList<>();
        while (!blocks.isEmpty()) {
            BlockPos seed = blocks.iterator().next();
            blocks.remove(seed);
            Set<BlockPos> group = new LinkedHashSet<>();
            Deque<BlockPos> open = new ArrayDeque<>(List.of(seed));
            while (!open.isEmpty()) {
                BlockPos pos = open.poll();
                group.add(pos);
                for (Direction direction : Direction.values()) {
                    BlockPos next = pos.relative(direction);
                    if (blocks.remove(next)) open.add(next);
                }
            }
            groups.add(group);
        }
        return groups;
    }

    private static BoundingBox3i boundsOf(Set<BlockPos> group) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : group) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
