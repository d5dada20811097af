/*
 * Checks TrainHorn.nearestWhistle. For a controller inside a sub-level it must return the world
 * position of the closest Create steam whistle on the same body. For a controller in the plain
 * level it must return null. Two whistles at different distances fix which one is nearest, and the
 * sub-level is removed in finally.
 */
package com.rallarel.loconautics.content.analogcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rallarel.loconautics.TestServer;
import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class TrainHornTest {

    @Test
    void theControllersOwnBodyGivesTheNearestWhistle() {
        ServerLevel level = TestServer.level();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel sub = container.allocateNewSubLevel(new Pose3d());
        BlockPos center = sub.getPlot().getCenterBlock();
        try {
            sub.getPlot().getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO,
                    AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState(), 3);
            sub.getPlot().getEmbeddedLevelAccessor().setBlock(new BlockPos(5, 0, 0), AllBlocks.STEAM_WHISTLE.get().defaultBlockState(), 3);
            // The whistle at (5, 0, 0) is 5 blocks away and this one about 2.24, the square root
            // of 4 + 1, so this one must win.
            sub.getPlot().getEmbeddedLevelAccessor().setBlock(new BlockPos(-2, 1, 0), AllBlocks.STEAM_WHISTLE.get().defaultBlockState(), 3);
            // The answer is in main-level coordinates: the plot centre plus the whistle's local
            // offset (-2, 1, 0).
            assertEquals(center.offset(-2, 1, 0), TrainHorn.nearestWhistle(level, center));

            // A controller in the plain world is on no train.
            BlockPos loose = new BlockPos(2140, 64, 0);
            level.setBlockAndUpdate(loose, AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState());
            assertNull(TrainHorn.nearestWhistle(level, loose));
            level.setBlockAndUpdate(loose, Blocks.AIR.defaultBlockState());
        } finally {
            container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }
}
