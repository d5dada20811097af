/*
 * Generates a flat world in which every column is filled solid from Y 0 to SURFACE_Y, with bedrock
 * at Y 0 and, above it, one of two blocks chosen per column by tile(). fillFromNoise writes these
 * blocks into each chunk and keeps two worldgen heightmaps updated. getBaseColumn and
 * getBaseHeight report the same column and height without a chunk, so they must stay in step with
 * the fill loop. createState limits structure placement to the rail grid set, and the surface,
 * carver and mob-spawn steps do nothing.
 */
package com.rallarel.loconautics.content.locomotiveready;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Flat world of {@code tile_size × tile_size} checker tiles with bedrock at the very bottom, in a single fixed biome.
 * The only structures placed are those of the rail grid structure set.
 */
public final class CheckerFlatGenerator extends ChunkGenerator {

    /**
     * Decoding fails for a tile_size outside 1..64, so a decoded generator never passes a zero
     * tile size to the floorMod and floorDiv calls in tile().
     */
    public static final MapCodec<CheckerFlatGenerator> CODEC
        = RecordCodecBuilder.mapCodec(i -> i.group(
            Biome.CODEC.fieldOf("biome").forGetter(g -> g.biome),
            Codec.intRange(1, 64).fieldOf("tile_size").forGetter(g -> g.tileSize)
        ).apply(i, CheckerFlatGenerator::new));

    /** Surface block Y: tiles fill the column up to here inclusive. */
    public static final int SURFACE_Y = 63;

    /**
     * createState looks this key up in the structure set registry.
     */
    private static final ResourceKey<StructureSet> RAIL_GRID_SET = ResourceKey.create(Registries.STRUCTURE_SET, ResourceLocation.fromNamespaceAndPath("loconautics", "rail_grid"));

    private static final BlockState LIGHT = Blocks.SNOW_BLOCK.defaultBlockState();
    private static final BlockState DARK = Blocks.WHITE_CONCRETE.defaultBlockState();
    private static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();

    private final Holder<Biome> biome;
    private final int tileSize;

    public CheckerFlatGenerator(Holder<Biome> biome, int tileSize) {
        // The settings function returns EMPTY for every biome, so the fixed biome adds no features
        // of its own.
        super(new FixedBiomeSource(biome), b -> BiomeGenerationSettings.EMPTY);
        this.biome = biome;
        this.tileSize = tileSize;
    }

    /** The checker: tiles alternate, and within each tile concentric rings alternate between the two blocks. */
    private BlockState tile(int x, int z) {
        int lx = Math.floorMod(x, tileSize);
        int lz = Math.floorMod(z, tileSize);
        // The ring is the distance to the nearest tile edge, so 0 is the tile's border. With
        // tileSize 4, lx 1 and lz 0, this gives min(1, 2) and min(0, 3), so ring 0.
        int ring = Math.min(Math.min(lx, tileSize - 1 - lx), Math.min(lz, tileSize - 1 - lz));
        // floorDiv and floorMod keep negative coordinates on the same grid; with tileSize 4, x -1
        // gives lx 3 in tile -1. Worked example: x 5, z 1, tileSize 4 gives lx 1, lz 1 and ring 1,
        // so parity is 1 + 0 + 1 = 2.
        int parity = Math.floorDiv(x, tileSize) + Math.floorDiv(z, tileSize) + ring;
        // The bit test also holds for negative parity, because -1 & 1 is 1 in two's complement.
        return (parity & 1) == 0 ? LIGHT : DARK;
    }

    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        // Only the rail grid structure set, if present.
        Stream<Holder<StructureSet>> railGrid = structureSets.get(RAIL_GRID_SET)
            .map(holder -> Stream.<Holder<StructureSet>>of(holder))
            .orElseGet(Stream::empty);
        return ChunkGeneratorStructureState.createForFlat(
            randomState,
            seed,
            this.biomeSource,
            railGrid
        );
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Both heightmaps are fetched unprimed and updated for each block placed, because the
        // blocks are written straight into the chunk.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                BlockState fill = tile(minX + dx, minZ + dz);
                // The loop fills 64 blocks per column, Y 0 through 63 inclusive, and getBaseColumn
                // mirrors it.
                for (int y = 0; y <= SURFACE_Y; y++) {
                    BlockState state = y == 0 ? BEDROCK : fill;
                    // pos takes chunk-local dx and dz, while tile() above takes world coordinates.
                    chunk.setBlockState(pos.set(dx, y, dz), state, false);
                    oceanFloor.update(dx, y, dz, state);
                    worldSurface.update(dx, y, dz, state);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        // Spawn height is 64, the first air block above the filled column.
        return SURFACE_Y + 1;
    }

    @Override
    public int getGenDepth() {
        return 256;
    }

    @Override
    public int getSeaLevel() {
        // Sea level equals the surface Y, though the fill places no water.
        return SURFACE_Y;
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        // Every column and every heightmap type get the same height, 64, which is the first air
        // block above the fill.
        return SURFACE_Y + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        BlockState fill = tile(x, z);
        // The array is indexed from Y 0, matching the NoiseColumn minimum Y of 0 passed below.
        BlockState[] column = new BlockState[SURFACE_Y + 1];
        for (int y = 0; y < column.length; y++) {
            column[y] = y == 0 ? BEDROCK : fill;
        }
        return new NoiseColumn(0, column);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {
    }
}
