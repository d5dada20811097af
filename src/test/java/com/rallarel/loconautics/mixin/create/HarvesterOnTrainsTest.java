/*
 * Checks that a Create harvester on a moving Sable train reaps into a chest on its car.
 * reapedRunningPast builds the car, the row of ripe wheat and, if asked, disabled contraption
 * controls, then runs the train a few ticks. It checks that every reaped crop was replanted and
 * nothing was dropped. Both tests go through it and only differ in what seed count they expect.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.storage.CarriageStorage;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

class HarvesterOnTrainsTest {
    private static final int Z = 480;
    /** The wheat row beside the track, from the harvester's start on. */
    private static final int X0 = 5010, X1 = 5030;

    @Test
    void aHarvesterOnAMovingTrainReapsIntoTheCarsChest() {
        // Reaping at least two crops is enough to show the harvester works as the train moves.
        assertTrue(reapedRunningPast(false) >= 2);
    }

    @Test
    void aHarvesterSwitchedOffByTheTrainsControlsReapsNothing() {
        // With the car's controls disabled, the harvester must reap nothing, so no seeds reach the
        // chest.
        assertEquals(0, reapedRunningPast(true));
    }

    /**
     * Runs a car with a harvester facing a row of ripe wheat beside the track, a chest on the car, and
     * optionally disabled contraption controls; gives the seeds that reached the chest, after checking
     * that each reaped crop was replanted and nothing was dropped on the ground.
     */
    private static int reapedRunningPast(boolean controlsOff) {
        ServerLevel level = TestServer.level();
        SableTrain train = TrainFixtures.savedTrain("Reaper", Z);
        try {
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            var car = sub.getPlot().getEmbeddedLevelAccessor();
            car.setBlock(new BlockPos(0, 2, 0), Blocks.CHEST.defaultBlockState(), 3);
            // The harvester faces south, toward the wheat row two blocks off the track at z Z+2.
            car.setBlock(new BlockPos(0, 1, 1), AllBlocks.MECHANICAL_HARVESTER.getDefaultState()
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH), 3);
            TestServer.run("/reload"); // the harvester's item joins Create's contraption-controlled tag
            if (controlsOff) {
                car.setBlock(new BlockPos(0, 1, -1), AllBlocks.CONTRAPTION_CONTROLS.getDefaultState(), 3);
                ((ContraptionControlsBlockEntity) level.getBlockEntity(sub.getPlot().getCenterBlock().offset(0, 1, -1))).disabled = true;
            }
            // The row covers x 5010 to 5029, as X1 is exclusive. Each crop is wheat at age 7, so
            // it is ripe to harvest.
            for (int x = X0; x < X1; x++) {
                level.setBlockAndUpdate(new BlockPos(x, 65, Z + 2), Blocks.FARMLAND.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, 66, Z + 2), Blocks.WHEAT.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7));
            }

            for (int i = 0; i < 4; i++) {
                // The speed is set again before every tick, so for all four ticks the train moves
                // at 0.5.
                train.setSpeed(0.5);
                TestServer.tick(1);
            }
            int replanted = 0;
            for (int x = X0; x < X1; x++)
                if (level.getBlockState(new BlockPos(x, 66, Z + 2)).getValue(BlockStateProperties.AGE_7) == 0) replanted++;
            // The box spans four blocks either side of the track row, so any drop near the run
            // fails the test.
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(5000, 60, Z - 4, 5030, 70, Z + 4)).isEmpty());
            int seeds = 0;
            for (IItemHandler handler : CarriageStorage.items(sub))
                for (int slot = 0; slot < handler.getSlots(); slot++)
                    if (handler.getStackInSlot(slot).is(Items.WHEAT_SEEDS)) seeds += handler.getStackInSlot(slot).getCount();
            // Each replanted crop must have sent its seeds to the chest. For example, three crops
            // at age 0 need three seeds in the car's storage.
            assertEquals(replanted, seeds);
            return seeds;
        } finally {
            TrainFixtures.removeSavedTrain(train, Z);
            // The farmland and wheat are removed even after a failure, so later runs start from
            // the same empty row.
            for (int x = X0; x < X1; x++) {
                level.setBlockAndUpdate(new BlockPos(x, 65, Z + 2), Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, 66, Z + 2), Blocks.AIR.defaultBlockState());
            }
        }
    }
}
