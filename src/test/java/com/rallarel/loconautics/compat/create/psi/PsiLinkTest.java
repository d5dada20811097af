/*
 * Checks how portable storage interfaces on two standing saved cars link across their sub-levels.
 * Each test places two interfaces facing each other, lets a few ticks pass, and reads the link
 * state through the mod's host interface on the block entities. The second test then adds a free
 * interface between them and checks that the existing link does not change.
 */
package com.rallarel.loconautics.compat.create.psi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PsiLinkTest {
    /**
     * Each test uses its own rows, so their trains never overlap.
     */
    private static final int Z = 500, THIRD_Z = 560;

    @Test
    void storageInterfacesFacingEachOtherOnTwoStandingCarsLinkAcrossTheirSubLevels() {
        ServerLevel level = TestServer.level();
        SableTrain north = TrainFixtures.savedTrain("North", Z);
        SableTrain south = TrainFixtures.savedTrain("South", Z + 3);
        try {
            // Each car carries an interface beside its deck block, the two facing each other across the gap.
            SablePsiHost a = (SablePsiHost) level.getBlockEntity(TrainFixtures.storageInterface(north, 1, Direction.SOUTH));
            // The south car's interface sits one row north of its deck and faces north, toward the
            // north car's.
            SablePsiHost b = (SablePsiHost) level.getBlockEntity(TrainFixtures.storageInterface(south, -1, Direction.NORTH));
            // Three ticks are enough for the pair to find each other.
            TestServer.tick(3);

            assertTrue(a.loconautics$linked());
            assertTrue(b.loconautics$linked());
            // The north interface's partner is recorded as the south car's sub-level id.
            assertEquals(SableTrainSpawner.carBody(south).getUniqueId(), a.loconautics$partnerSubLevel());
        } finally {
            TrainFixtures.removeSavedTrain(north, Z);
            TrainFixtures.removeSavedTrain(south, Z + 3);
        }
    }

    @Test
    void aThirdInterfaceInReachOfALinkedOneLeavesTheLinkAsItIs() {
        ServerLevel level = TestServer.level();
        SableTrain north = TrainFixtures.savedTrain("Linked North", THIRD_Z);
        // These cars are four rows apart instead of three, leaving room for the free interface in
        // the gap.
        SableTrain south = TrainFixtures.savedTrain("Linked South", THIRD_Z + 4);
        // A free interface in the world in the gap between the two, facing the north one.
        BlockPos third = new BlockPos(5010, 66, THIRD_Z + 2);
        // The third interface's cleanup is in the finally block too, so it is removed even if a
        // check fails.
        try {
            SablePsiHost a = (SablePsiHost) level.getBlockEntity(TrainFixtures.storageInterface(north, 1, Direction.SOUTH));
            SablePsiHost b = (SablePsiHost) level.getBlockEntity(TrainFixtures.storageInterface(south, -1, Direction.NORTH));
            TestServer.tick(3);
            // The pair must already be linked before the third interface appears.
            assertTrue(a.loconautics$linked() && b.loconautics$linked());

            level.setBlockAndUpdate(third, AllBlocks.PORTABLE_STORAGE_INTERFACE.getDefaultState()
                    .setValue(PortableStorageInterfaceBlock.FACING, Direction.NORTH));
            // One tick gives the new interface a chance to claim a partner.
            TestServer.tick(1);

            // The north interface still points at the south car, so it did not switch to the
            // nearer free interface.
            assertEquals(SableTrainSpawner.carBody(south).getUniqueId(), a.loconautics$partnerSubLevel());
            // The free interface stays unlinked, since both possible partners are already taken.
            assertFalse(((SablePsiHost) level.getBlockEntity(third)).loconautics$linked());
        } finally {
            level.setBlockAndUpdate(third, Blocks.AIR.defaultBlockState());
            TrainFixtures.removeSavedTrain(north, THIRD_Z);
            TrainFixtures.removeSavedTrain(south, THIRD_Z + 4);
        }
    }
}
