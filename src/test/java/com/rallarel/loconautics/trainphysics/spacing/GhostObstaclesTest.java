/*
 * Lays track and puts a stone on the rail line at x 9128. It then posts a chunk unload event for
 * that chunk straight to the NeoForge bus, without really unloading the chunk. The store must
 * record nothing until the next tick; after that it must hold the stone's rail cell, keyed by
 * chunk and block position, but not a rail cell away from it. A second unload, after the stone is
 * removed, must replace that chunk's record instead of adding to it.
 */
package com.rallarel.loconautics.trainphysics.spacing;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An unloading chunk leaves a record of the track cells its blocks obstruct, renewed on each unload. */
class GhostObstaclesTest {
    private static final int Y = 100;
    private static final int Z = 200;
    private static final int X0 = 9100;
    private static final int X1 = 9140;

    @AfterEach
    void cleanUp() {
        clearTrackRow(null, X0, X1, Y, Z);
    }

    @Test
    void anUnloadingChunkRecordsTheTrackCellsItsBlocksObstruct() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos stone = new BlockPos(9128, Y + 1, Z);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        long chunk = new ChunkPos(stone).toLong();
        // The blocked cell is the stone's own position, one above the track. The clear cell is 6
        // blocks further east on the same rail; both fall in chunk x 570, which covers 9120 to
        // 9135.
        BlockPos blockedCell = new BlockPos(9128, Y + 1, Z);
        BlockPos clearCell = new BlockPos(9134, Y + 1, Z);

        unload(level, stone);
        assertFalse(GhostObstacleStore.get(level).has(chunk, blockedCell.asLong()), "unloads are batched until the next tick");
        TestServer.tick(1);
        GhostObstacleStore store = GhostObstacleStore.get(level);
        assertTrue(store.has(chunk, blockedCell.asLong()), "the rail cell of the stone is blocked");
        assertFalse(store.has(chunk, clearCell.asLong()), "rail cells away from it are clear");

        level.setBlock(stone, Blocks.AIR.defaultBlockState(), 3);
        unload(level, stone);
        TestServer.tick(1);
        assertFalse(store.has(chunk, blockedCell.asLong()), "the next unload replaces the chunk's record");
    }

    private static void unload(ServerLevel level, BlockPos in) {
        // Posting the event only notifies listeners; the chunk stays loaded, so the stone can be
        // changed in place between the two unloads.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level.getChunk(in), level));
    }
}
