// Stand-in for Minecraft: net.minecraft.world.level.lighting.LevelLightEngine.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Keeps block and sky light; the plain level has no light to update. */
public class LevelLightEngine {
    /**
     * This is empty here, whereas Minecraft's engine queues a light recheck at the position.
     */
    public void checkBlock(BlockPos pos) {
    }
}
