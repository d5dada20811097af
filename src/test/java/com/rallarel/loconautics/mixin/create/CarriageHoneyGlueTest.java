/*
 * Checks that honey glue carries an extra block into a carriage assembled by a Create station. The
 * test lays a track row, sets up a station in assembly mode and puts a bogey with stone on it.
 * Glue covers the bogey and the block above it, and an unglued stone sits beside that block. After
 * assembly the glued block must be gone from the world and the unglued one left in place. The
 * finally block removes the glue, the station and the track.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CarriageHoneyGlueTest {
    /**
     * The track row runs from x 6000 to 6040 at y 64 along z 70. The station and bogey are placed
     * against it.
     */
    private static final int X0 = 6000, X1 = 6040, Y = 64, Z = 70;

    @Test
    void honeyGlueJoinsABlockToTheCarriageACreateStationAssembles() {
        ServerLevel level = TestServer.level();
        BlockPos stationPos = new BlockPos(6035, Y, Z + 1);
        BlockPos bogey = new BlockPos(6020, Y + 1, Z);
        TrainFixtures.layTrack(X0, X1, Y, Z);
        StationBlockEntity station = TrainFixtures.assemblingStation(level, stationPos);
        TrainFixtures.bogeyWithStone(level, bogey);
        level.setBlock(bogey.offset(1, 1, 0), Blocks.STONE.defaultBlockState(), 3);
        // The glue box covers the bogey's block and is stretched one block up, so it reaches the
        // block above the bogey but not the diagonal stone.
        HoneyGlueEntity glue = new HoneyGlueEntity(level, new AABB(bogey).expandTowards(0, 1, 0));
        level.addFreshEntity(glue);
        try {
            station.assemble(UUID.randomUUID());

            // A null assembly exception means assembly succeeded. An assertion failure here shows
            // the reason instead of the later block checks.
            assertEquals(null, station.getLastAssemblyException());
            assertTrue(level.getBlockState(bogey.above()).isAir(), "the honey-glued block went with the carriage");
            assertEquals(Blocks.STONE, level.getBlockState(bogey.offset(1, 1, 0)).getBlock(), "an unglued block stays");
        } finally {
            glue.remove(Entity.RemovalReason.DISCARDED);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
            TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
        }
    }
}
