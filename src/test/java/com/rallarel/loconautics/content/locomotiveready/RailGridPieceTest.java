/*
 * Runs one RailGridPiece into a single chunk of the live test level and checks the track it lays.
 * Straight track runs along x and along z three blocks off each axis through the piece's centre, a
 * crossing sits where two lanes meet, and the centre stays empty. Everything in the box is set
 * back to air in finally, whether or not the checks pass.
 */
package com.rallarel.loconautics.content.locomotiveready;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

class RailGridPieceTest {

    @Test
    void centreChunkOfTheGridGetsBothLanePairsAndTheirCrossings() {
        ServerLevel level = TestServer.level();
        // Chunk (160, 31) has its middle at block x 160*16+8 = 2568 and z 31*16+8 = 504, and that
        // becomes the piece's centre.
        ChunkPos chunk = new ChunkPos(160, 31);
        int cx = chunk.getMiddleBlockX();
        int cz = chunk.getMiddleBlockZ();
        // The piece is centred at height 64 with a fixed seed of 1234, so the layout is the same
        // on every run.
        RailGridPiece piece = new RailGridPiece(cx, 64, cz, 1234L);
        // The box covers the whole chunk in x and z and y 60 to 70; it bounds both what
        // postProcess may write and what cleanup clears.
        BoundingBox box = new BoundingBox(chunk.getMinBlockX(), 60, chunk.getMinBlockZ(), chunk.getMaxBlockX(), 70, chunk.getMaxBlockZ());
        try {
            // The structure manager, chunk generator and random are passed as null; the piece
            // draws the lanes from its own fields.
            piece.postProcess(level, null, null, null, box, chunk, new BlockPos(cx, 64, cz));
            // Lanes run three blocks either side of each axis; where they meet lies a crossing.
            assertEquals(TrackShape.XO, shape(level.getBlockState(new BlockPos(cx + 6, 64, cz + 3))));
            assertEquals(TrackShape.XO, shape(level.getBlockState(new BlockPos(cx - 7, 64, cz - 3))));
            // (cx+3, cz+8) lies on a lane along z, three blocks east of the z axis.
            assertEquals(TrackShape.ZO, shape(level.getBlockState(new BlockPos(cx + 3, 64, cz + 8))));
            // (cx-3, cz+3) is where a z lane crosses an x lane, so it holds a crossing piece
            // (CR_O).
            assertEquals(TrackShape.CR_O, shape(level.getBlockState(new BlockPos(cx - 3, 64, cz + 3))));
            // The centre itself holds no track, since the lanes keep three blocks off the axes.
            assertTrue(level.getBlockState(new BlockPos(cx, 64, cz)).isAir());
        } finally {
            // Only non-air blocks are rewritten. Flag 2 sends the change to clients without
            // neighbour updates, so clearing one track block does not act on the ones still
            // standing.
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()),
                    new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Fails with the full block state text if the block is not track, so a wrong block shows what
     * was found there.
     */
    private static TrackShape shape(BlockState state) {
        assertTrue(state.is(AllBlocks.TRACK.get()), state.toString());
        return state.getValue(TrackBlock.SHAPE);
    }
}
