// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager, tells listeners when a sub-level splits in parts.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SubLevelHeatMapManager {
    /** Told of a group of blocks that came apart from the rest of its sub-level. */
    @FunctionalInterface
    public interface SplitListener {
        void onSplit(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks);
    }

    private static final List<SplitListener> LISTENERS = new CopyOnWriteArrayList<>();

    private SubLevelHeatMapManager() {
    }

    public static void addSplitListener(SplitListener listener) {
        LISTENERS.add(listener);
    }
}
