/*
 * Checks that a Create saw on a Sable train stores what it cuts in a chest on the same car. A
 * saved train's car gets a chest, stone, a saw facing east and a coal block in one joined row
 * above the bogey. The placed saw is given a speed and the server runs. Then the coal block must
 * be gone, no item entity may lie near the saw, and exactly one coal block must be found across
 * all the car's item handlers.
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

class ActorsOnTrainsTest {

    @Test
    void whatASawOnATrainCutsGoesIntoAChestOnTheCar() {
        ServerLevel level = TestServer.level();
        SableTrain train = TrainFixtures.savedTrain("Sawmill", 440);
        try {
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            // Positions given to this accessor are relative to the plot's centre. The saw's car
            // position (2, 2, 0) therefore matches the world position worked out below.
            var car = sub.getPlot().getEmbeddedLevelAccessor();
            // On the car's stone above its bogey, all joined, so that the car stays one body when the cut block goes.
            car.setBlock(new BlockPos(0, 2, 0), Blocks.CHEST.defaultBlockState(), 3);
            car.setBlock(new BlockPos(1, 2, 0), Blocks.STONE.defaultBlockState(), 3);
            car.setBlock(new BlockPos(3, 2, 0), Blocks.COAL_BLOCK.defaultBlockState(), 3);
            // The saw at x 2 faces east, toward the coal block at x 3, and the stone joins it to
            // the chest at x 0.
            car.setBlock(new BlockPos(2, 2, 0), AllBlocks.MECHANICAL_SAW.getDefaultState().setValue(SawBlock.FACING, Direction.EAST), 3);
            BlockPos saw = sub.getPlot().getCenterBlock().offset(2, 2, 0);
            // Turned as a generator would turn it, once the placed saw has loaded.
            TestServer.tick(1);
            ((SawBlockEntity) level.getBlockEntity(saw)).setSpeed(64);

            TestServer.tick(12);
            // The saw's east neighbour, the coal block, being air means the saw cut it.
            assertTrue(level.getBlockState(saw.relative(Direction.EAST)).isAir());
            // No item entity within four blocks of the saw means the cut block was not dropped
            // into the world.
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(saw).inflate(4)).isEmpty());
            int coal = 0;
            // Coal blocks are counted over every item handler the car exposes, so the test does
            // not depend on which container got it.
            for (IItemHandler handler : CarriageStorage.items(sub))
                for (int slot = 0; slot < handler.getSlots(); slot++)
                    if (handler.getStackInSlot(slot).is(Items.COAL_BLOCK)) coal += handler.getStackInSlot(slot).getCount();
            assertEquals(1, coal);
        } finally {
            TrainFixtures.removeSavedTrain(train, 440);
        }
    }
}
