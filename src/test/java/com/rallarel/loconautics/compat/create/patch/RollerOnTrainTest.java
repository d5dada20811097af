/*
 * Checks a mechanical roller on a saved Sable train car. Blocks are placed in the car's plot
 * through its embedded level, and the car is driven for eight ticks. The coal blocks beside the
 * track are then counted against what left the chest. A finally block removes the train and clears
 * the row it could have paved.
 */
package com.rallarel.loconautics.compat.create.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

class RollerOnTrainTest {
    private static final int Z = 490;

    @Test
    void aRollerOnAMovingCarPavesBesideTheTrackFromTheCarsChest() {
        ServerLevel level = TestServer.level();
        // A saved train on row z 490; the roller paves row z 491 at height 65.
        SableTrain train = TrainFixtures.savedTrain("Paver", Z);
        try {
            // The car body is a sub-level; blocks go into its plot, not the world grid.
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            // The embedded accessor takes positions relative to the plot's centre block. The chest
            // placed at (0, 2, 0) is fetched from the level at centre plus (0, 2, 0).
            var car = sub.getPlot().getEmbeddedLevelAccessor();
            BlockPos center = sub.getPlot().getCenterBlock();
            car.setBlock(new BlockPos(0, 2, 0), Blocks.CHEST.defaultBlockState(), 3);
            ((ChestBlockEntity) level.getBlockEntity(center.offset(0, 2, 0))).setItem(0, new ItemStack(Items.COAL_BLOCK, 16));
            // A roller beside the chest, facing the way the car runs, one block off the track, paving with coal blocks.
            car.setBlock(new BlockPos(0, 2, 1), AllBlocks.MECHANICAL_ROLLER.getDefaultState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 3);
            // The Filter tag sets the roller's paving block to coal blocks.
            CompoundTag filter = new CompoundTag();
            filter.put("Filter", new ItemStack(Items.COAL_BLOCK).saveOptional(level.registryAccess()));
            level.getBlockEntity(center.offset(0, 2, 1)).loadWithComponents(filter, level.registryAccess());

            // Speed is set again before each of the eight ticks.
            for (int i = 0; i < 8; i++) {
                train.setSpeed(0.5);
                TestServer.tick(1);
            }
            // Counts coal blocks along x 5010 to 5029 beside the track.
            int paved = 0;
            for (int x = 5010; x < 5030; x++)
                if (level.getBlockState(new BlockPos(x, 65, Z + 1)).is(Blocks.COAL_BLOCK)) paved++;
            // At least two must be paved; the exact count depends on how far the car rolled.
            assertTrue(paved >= 2);
            // Each paved block took one coal block from the chest.
            assertEquals(16 - paved, ((ChestBlockEntity) level.getBlockEntity(center.offset(0, 2, 0))).getItem(0).getCount());
        } finally {
            // Clearing starts at x 5000, wider than the counted stretch.
            TrainFixtures.removeSavedTrain(train, Z);
            for (int x = 5000; x < 5030; x++)
                level.setBlockAndUpdate(new BlockPos(x, 65, Z + 1), Blocks.AIR.defaultBlockState());
        }
    }
}
