package com.rallarel.loconautics.compat.create.psi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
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
            SablePsiHost a = psi(level, north, 1, Direction.SOUTH);
            SablePsiHost b = psi(level, south, -1, Direction.NORTH);
            TestServer.tick(3);

            assertTrue(a.loconautics$linked());
            assertTrue(b.loconautics$linked());
            assertEquals(subLevel(level, south).getUniqueId(), a.loconautics$partnerSubLevel());
        } finally {
            TrainFixtures.removeSavedTrain(north, Z);
            TrainFixtures.removeSavedTrain(south, Z + 3);
        }
    }

    private static ServerSubLevel subLevel(ServerLevel level, SableTrain train) {
        return SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
    }

    private static SablePsiHost psi(ServerLevel level, SableTrain train, int dz, Direction facing) {
        ServerSubLevel sub = subLevel(level, train);
        sub.getPlot().getEmbeddedLevelAccessor().setBlock(new BlockPos(0, 1, dz), AllBlocks.PORTABLE_STORAGE_INTERFACE.getDefaultState()
                .setValue(PortableStorageInterfaceBlock.FACING, facing), 3);
        return (SablePsiHost) level.getBlockEntity(sub.getPlot().getCenterBlock().offset(0, 1, dz));
    }
}
