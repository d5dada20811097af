/*
 * Checks that a hopper can pull items across two linked portable storage interfaces on separate
 * train cars. A chest with five coal sits in the south car. Facing interfaces go on both cars, and
 * a hopper goes under the north car's interface in the world. After twenty ticks some coal must
 * have moved into the hopper, with the total still five.
 */
package com.rallarel.loconautics.compat.create.psi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import org.junit.jupiter.api.Test;

class PsiHopperTest {
    private static final int Z = 520;

    /** A hopper under one car's linked interface pulls, through the interface's block capability, from the other car's chest. */
    @Test
    void aHopperUnderALinkedInterfaceTakesFromTheOtherCarsChest() {
        ServerLevel level = TestServer.level();
        // Two saved trains three rows apart, so the two interfaces placed between them face each
        // other.
        SableTrain north = TrainFixtures.savedTrain("Wagon", Z);
        SableTrain south = TrainFixtures.savedTrain("Hopper", Z + 3);
        try {
            ServerSubLevel far = SableTrainSpawner.carBody(south);
            // The chest's world block entity is found at the plot centre plus the same offset used
            // in the plot.
            far.getPlot().getEmbeddedLevelAccessor().setBlock(new BlockPos(0, 2, 0), Blocks.CHEST.defaultBlockState(), 3);
            ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(far.getPlot().getCenterBlock().offset(0, 2, 0));
            chest.setItem(0, new ItemStack(Items.COAL, 5));
            // The north interface sits one row south and faces south; the south one sits one row
            // north and faces north.
            BlockPos near = TrainFixtures.storageInterface(north, 1, Direction.SOUTH);
            TrainFixtures.storageInterface(south, -1, Direction.NORTH);
            // The hopper is a world block under the north interface, pulling through the
            // interface's block capability.
            level.setBlockAndUpdate(near.below(), Blocks.HOPPER.defaultBlockState());
            // Twenty ticks give the interfaces time to link and the hopper time to pull.
            TestServer.tick(20);

            HopperBlockEntity hopper = (HopperBlockEntity) level.getBlockEntity(near.below());
            assertEquals(Items.COAL, hopper.getItem(0).getItem());
            // The hopper and chest together still hold five, so coal was neither lost nor
            // duplicated in the move.
            assertEquals(5, hopper.getItem(0).getCount() + chest.getItem(0).getCount());
            assertTrue(chest.getItem(0).getCount() < 5);
        } finally {
            TrainFixtures.removeSavedTrain(north, Z);
            TrainFixtures.removeSavedTrain(south, Z + 3);
        }
    }
}
