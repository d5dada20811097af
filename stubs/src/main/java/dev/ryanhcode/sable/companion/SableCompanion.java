// Stand-in for Sable: dev.ryanhcode.sable.companion.SableCompanion, the look-up of the sub-level whose plot holds a chunk.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    /** The sub-level whose plot holds the chunk, or null when the chunk is in the open world. */
    @Nullable
    public SubLevelAccess getContaining(Level level, int chunkX, int chunkZ) {
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        if (container == null || !container.inBounds(chunkX, chunkZ)) return null;
        return container.getSubLevel((chunkX >> container.getLogPlotSize()) - container.getOrigin().x,
                (chunkZ >> container.getLogPlotSize()) - container.getOrigin().y);
    }
}
