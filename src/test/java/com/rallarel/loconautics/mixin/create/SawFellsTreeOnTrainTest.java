/*
 * Checks that a mechanical saw riding on a moving Sable car fells the logs ahead of it into the
 * car's chest. Inside the saved train's car sub-level, a chest, a stone block, an east-facing saw
 * and a two-log trunk are set in a row using the car's local coordinates. The saw is given speed
 * and the train is driven for 12 ticks. Afterwards both log spots must be air, no item entities
 * may lie near the saw, and the car's storage must hold exactly two oak logs. The saved train is
 * removed in the finally block.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.storage.CarriageStorage;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** A saw on a rolling car brings down the trunk in front of it, and the felled logs go into the car's chest. */
class SawFellsTreeOnTrainTest {
    /**
     * This row is shared by savedTrain and removeSavedTrain, so both calls address the same train.
     */
    private static final int Z = 1600;

    @Test
    void aSawOnAMovingCarFellsATrunkIntoTheCarsChest() {
        ServerLevel level = TestServer.level();
        SableTrain train = TrainFixtures.savedTrain("Lumberjack", Z);
        try {
            // The car's sub-level is looked up by the car's sub-level id in the level's container.
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            // This accessor takes positions relative to the car's plot, so the block positions
            // below are local to the car.
            var car = sub.getPlot().getEmbeddedLevelAccessor();
            car.setBlock(new BlockPos(0, 2, 0), Blocks.CHEST.defaultBlockState(), 3);
            car.setBlock(new BlockPos(1, 2, 0), Blocks.STONE.defaultBlockState(), 3);
            car.setBlock(new BlockPos(2, 2, 0), AllBlocks.MECHANICAL_SAW.getDefaultState().setValue(SawBlock.FACING, Direction.EAST), 3);
            // A trunk of two oak logs carried ahead of the saw.
            car.setBlock(new BlockPos(3, 2, 0), Blocks.OAK_LOG.defaultBlockState(), 3);
            car.setBlock(new BlockPos(3, 3, 0), Blocks.OAK_LOG.defaultBlockState(), 3);
            // The world position is the plot's centre block plus the same local offset (2, 2, 0),
            // which lets level.getBlockEntity reach the saw set through the accessor.
            BlockPos saw = sub.getPlot().getCenterBlock().offset(2, 2, 0);
            // One tick passes between building the car and fetching the saw's block entity to give
            // it speed 64.
            TestServer.tick(1);
            ((SawBlockEntity) level.getBlockEntity(saw)).setSpeed(64);

            // The speed of 0.5 is set again before each of the 12 ticks.
            for (int i = 0; i < 12; i++) {
                train.setSpeed(0.5);
                TestServer.tick(1);
            }
            // The two positions checked are local (3, 2, 0) and (3, 3, 0), where the trunk was
            // placed.
            assertTrue(level.getBlockState(saw.relative(Direction.EAST)).isAir() && level.getBlockState(saw.relative(Direction.EAST).above()).isAir(), "the whole trunk is felled");
            // The box is the saw's block grown by 4 in every direction, so any log dropped as an
            // item nearby would fail this check.
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(saw).inflate(4)).isEmpty());
            // Oak logs are counted across every item handler and slot of the car, so logs split
            // across stacks or chests still add up to the total.
            int logs = 0;
            for (IItemHandler handler : CarriageStorage.items(sub))
                for (int slot = 0; slot < handler.getSlots(); slot++)
                    if (handler.getStackInSlot(slot).is(Items.OAK_LOG)) logs += handler.getStackInSlot(slot).getCount();
            assertEquals(2, logs);
        } finally {
            TrainFixtures.removeSavedTrain(train, Z);
        }
    }
}
