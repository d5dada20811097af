// Stand-in for Simulated: dev.simulated_team.simulated.util.SimLevelUtil, level checks.
package dev.simulated_team.simulated.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SimLevelUtil {
    private SimLevelUtil() {
    }

    /** Whether every chunk within radius blocks of pos is loaded. */
    public static boolean isAreaActuallyLoaded(Level level, BlockPos pos, int radius) {
        for (int cx = (pos.getX() - radius) >> 4; cx <= (pos.getX() + radius) >> 4; cx++) {
            for (int cz = (pos.getZ() - radius) >> 4; cz <= (pos.getZ() + radius) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }
}
