package com.rallarel.loconautics.compat.create.psi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class PsiLinkTest {
    private static final int Z = 500;

    @Test
    void storageInterfacesFacingEachOtherOnTwoStandingCarsLinkAcrossTheirSubLevels() {
        ServerLevel level = TestServer.level();
        SableTrain north = TrainFixtures.savedTrain("North", Z);
        SableTrain south = TrainFixtures.savedTrain("South", Z + 3);
        try {
            // Each car carries an interface beside its deck block, the two facing each other across the gap.
            SablePsiHost a = (SablePsiHost) level.getBlockEntity(TrainFixtures.storageInterface(north, 1, Direction.SOUTH));
            SablePsiHost b = (SablePsiHost) level.getBlockEntity(TrainFixtures.storageInterface(south, -1, Direction.NORTH));
            TestServer.tick(3);

            assertTrue(a.loconautics$linked());
            assertTrue(b.loconautics$linked());
            assertEquals(SableTrainSpawner.carBody(south).getUniqueId(), a.loconautics$partnerSubLevel());
        } finally {
            TrainFixtures.removeSavedTrain(north, Z);
            TrainFixtures.removeSavedTrain(south, Z + 3);
        }
    }
}
