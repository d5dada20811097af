/*
 * Turns one loaded chunk into 256 vanilla map colour bytes, shaded the way vanilla maps shade
 * terrain. A first pass walks each column from the surface heightmap down to the first block with
 * a map colour, noting its height, colour id and fluid depth. It also fills a reference row from
 * the northern neighbour chunk. A second pass picks a brightness from water depth or from the
 * height step to the northern block, with a checkerboard dither.
 */
package com.rallarel.loconautics.content.schedule.map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class ChunkMapColorSampler {

    private ChunkMapColorSampler() {
    }

    /**
     * Sample all 256 blocks in a chunk and return their map color bytes.
     * Requires the chunk to be at least FULL status on the server.
     * Uses the WORLD_SURFACE heightmap for O(1) column height lookup.
     */
    public static byte[] sample(ServerLevel level, ChunkPos chunkPos) {
        LevelChunk chunk = (LevelChunk) level.getChunk(chunkPos.x, chunkPos.z, ChunkStatus.FULL, false);
        if (chunk == null) {
            return new byte[256];
        }

        // The lz = -1 reference row lies in the northern neighbour, which is also never loaded here.
        LevelChunk north = (LevelChunk) level.getChunk(chunkPos.x, chunkPos.z - 1, ChunkStatus.FULL, false);
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();
        int minY = level.getMinBuildHeight();

        // Arrays hold 17 rows of 16: row 0 is the reference row at lz = -1 and chunk row lz sits
        // at row lz + 1, e.g. lx = 5, lz = 0 gives idx 21.
        double[] heights = new double[17 * 16];
        int[] packed = new int[17 * 16];
        int[] depth = new int[17 * 16];
        boolean[] water = new boolean[17 * 16];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos belowPos = new BlockPos.MutableBlockPos();

        for (int lz = -1; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = baseX + lx;
                int wz = baseZ + lz;
                int idx = (lz + 1) * 16 + lx;
                LevelChunk source = lz < 0 ? north : chunk;
                if (source == null) {
                    continue;
                }

                // The + 1 undoes the first decrement of the loop below, so the scan starts at the
                // heightmap value itself.
                int y = source.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) + 1;
                BlockState state;

                int waterDepth = 0;
                if (y > minY + 1) {
                    do {
                        --y;
                        pos.set(wx, y, wz);
                        state = source.getBlockState(pos);
                    } while (state.getMapColor(level, pos) == MapColor.NONE && y > minY);

                    // Counts the blocks examined under the fluid surface, stopping at the first
                    // non-fluid block, so a one-deep pool over stone gives depth 1 and two water
                    // blocks over stone give 2.
                    if (y > minY && !state.getFluidState().isEmpty()) {
                        int belowY = y - 1;
                        belowPos.set(pos);
                        BlockState below;
                        do {
                            belowPos.setY(belowY--);
                            below = source.getBlockState(belowPos);
                            ++waterDepth;
                        } while (belowY > minY && !below.getFluidState().isEmpty());
                        state = correctFluidState(level, state, pos);
                    }
                } else {
                    // Columns no higher than one block above the minimum build height are drawn as
                    // bedrock.
                    state = Blocks.BEDROCK.defaultBlockState();
                }

                MapColor color = state.getMapColor(level, pos);
                heights[idx] = y;
                packed[idx] = color.id;
                depth[idx] = waterDepth;
                water[idx] = color == MapColor.WATER;
            }
        }

        // Without the northern neighbour, row lz = 0 serves as its own reference and shades flat.
        if (north == null) {
            // Otherwise row 0 would keep height 0.0 and every block in row lz = 0 would shade as a
            // steep rise from y = 0.
            System.arraycopy(heights, 16, heights, 0, 16);
        }

        byte[] colors = new byte[256];

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = baseX + lx;
                int wz = baseZ + lz;
                int idx = (lz + 1) * 16 + lx;
                int northIdx = lz * 16 + lx;

                int id = packed[idx];
                if (id == MapColor.NONE.id) {
                    // NONE stays byte 0, which map colour lookups treat as nothing drawn.
                    colors[lz * 16 + lx] = 0;
                } else {
                    MapColor.Brightness brightness;
                    if (water[idx]) {
                        // Example: depth 2 on an even square gives 0.2, HIGH; depth 3 on an odd
                        // square gives 0.5, NORMAL; depth 8 on an odd square gives 1.0, LOW.
                        double waterValue = (double) depth[idx] * 0.1 + (double) (wx + wz & 1) * 0.2;
                        brightness = waterValue < 0.5 ? MapColor.Brightness.HIGH : (waterValue > 0.9 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL);
                    } else {
                        // Example: one block higher than the north neighbour gives 0.8 - 0.2 = 0.6
                        // on even squares, NORMAL, and 1.0 on odd squares, HIGH; flat ground stays
                        // within plus or minus 0.2, NORMAL.
                        double slopeValue = (heights[idx] - heights[northIdx]) * 4.0 / 5.0 + ((wx + wz & 1) - 0.5) * 0.4;
                        brightness = slopeValue > 0.6 ? MapColor.Brightness.HIGH : (slopeValue < -0.6 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL);
                    }
                    colors[lz * 16 + lx] = MapColor.byId(id).getPackedId(brightness);
                }
            }
        }

        return colors;
    }

    /**
     * A block holding fluid without a sturdy top face, such as a waterlogged slab, is drawn as its
     * fluid's plain block so it takes the fluid's colour.
     */
    private static BlockState correctFluidState(ServerLevel level, BlockState state, BlockPos pos) {
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty() && !state.isFaceSturdy(level, pos, Direction.UP)) {
            return fluid.createLegacyBlock();
        }
        return state;
    }

}
