/*
 * Places a Create track at the centre of an otherwise empty chunk and breaks it through a fake
 * player's game mode, which makes the map code resample that chunk's colours into MapColorStorage.
 * Before that, the test lays stone at one height on both sides of the chunk's northern border and
 * builds a stone wall along its southern row. The first 16 stored bytes (the row at z0) must then
 * all be stone at NORMAL brightness. The finally block clears the whole box so later tests on the
 * shared server find bare air.
 */
package com.rallarel.loconautics.content.schedule.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.Test;

/** Breaking track resamples its chunk's map colors; the chunk's northern row is shaded against the chunk to its north. */
class ChunkMapColorSamplerTest {

    @Test
    void theNorthernRowIsShadedAgainstTheChunkToItsNorth() {
        ServerLevel level = TestServer.level();
        // The chunk lies far from the other tests' blocks: its minimum block x is -317 * 16 =
        // -5072 and its minimum z is 211 * 16 = 3376.
        ChunkPos chunk = new ChunkPos(-317, 211);
        int x0 = chunk.getMinBlockX(), z0 = chunk.getMinBlockZ(), y = 64;
        BlockPos track = new BlockPos(x0 + 8, y + 1, z0 + 8);
        try {
            // Flat ground on both sides of the chunk's northern border; a wall along its southern edge.
            for (int x = x0; x < x0 + 16; x++) {
                // Row z0 - 1 belongs to the chunk to the north; it has the same height as row z0,
                // so the northern row has no rise or drop against its neighbour.
                level.setBlock(new BlockPos(x, y, z0 - 1), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(new BlockPos(x, y, z0), Blocks.STONE.defaultBlockState(), 3);
                // The wall rises from y to y + 6 only in row z0 + 15, the southern edge, which is
                // outside the row the assertions read.
                for (int h = y; h <= y + 6; h++) level.setBlock(new BlockPos(x, h, z0 + 15), Blocks.STONE.defaultBlockState(), 3);
            }
            // Shape XO is set explicitly before the track block is placed with update flag 3.
            level.setBlock(track, AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
            // Breaking through the game mode, not only setting air, is what this test relies on to
            // cause the resample.
            ItemUseFixtures.fakePlayer("mapper").gameMode.destroyBlock(track);
            // One server tick runs between the break and the read of the stored colours.
            TestServer.tick(1);

            // A null array means no colours were ever stored for this chunk.
            byte[] colors = MapColorStorage.get(level).read(chunk.x, chunk.z);
            assertNotNull(colors, "the chunk was sampled");
            for (int lx = 0; lx < 16; lx++)
                assertEquals(MapColor.STONE.getPackedId(MapColor.Brightness.NORMAL), colors[lx], "flat across the border at x " + lx);
        } finally {
            // The box spans y to y + 6 and z0 - 1 to z0 + 15, so it holds the northern ground row,
            // the wall and the track at y + 1.
            ItemUseFixtures.clearBlocks(new BlockPos(x0, y, z0 - 1), new BlockPos(x0 + 15, y + 6, z0 + 15));
        }
    }
}
