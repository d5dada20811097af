/*
 * Checks that a bearing loaded with its instruction index past the end of its list still takes a
 * rising redstone signal and sets its POWERED state. The bearing is saved, its InstructionIndex
 * changed to 4, and loaded back into the same block entity, so only the index changes. A redstone
 * block is then placed to its east, and after one tick the block state must show POWERED.
 */
package com.rallarel.loconautics.common.turntable;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** A bearing loaded with its sequence index past the end of its instruction list takes a redstone pulse. */
class TurntableMotionTest {
    private static final BlockPos BEARING = new BlockPos(9540, 100, 640);

    @Test
    void aRisingSignalOnABearingLoadedPastItsLastInstructionIsTaken() {
        ServerLevel level = TestServer.level();
        // Placed facing up at a position no other test uses.
        TurntableBearingBlockEntity bearing = TrainFixtures.turntableBearing(level, BEARING, Direction.UP);
        try {
            // Saved with the default list of two instructions, but at the fifth.
            CompoundTag saved = bearing.saveWithoutMetadata(level.registryAccess());
            // Index 4 is the fifth instruction; the default list has two, so it is out of range.
            saved.putInt("InstructionIndex", 4);
            bearing.loadWithComponents(saved, level.registryAccess());

            // setBlockAndUpdate notifies neighbours, so the bearing sees the signal rise.
            level.setBlockAndUpdate(BEARING.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
            TestServer.tick(1);
            assertTrue(level.getBlockState(BEARING).getValue(BlockStateProperties.POWERED), "the bearing took the signal");
        } finally {
            // The redstone block is cleared before the bearing.
            for (BlockPos p : new BlockPos[] {BEARING.relative(Direction.EAST), BEARING})
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
