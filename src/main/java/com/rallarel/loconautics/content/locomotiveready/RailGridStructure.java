/*
 * Decides where a rail grid starts and hands the work to one piece. A start is offered only when
 * the chunk generator is a CheckerFlatGenerator. The origin is the chunk's middle block at Y 64,
 * and a seed from the context's random goes to the piece.
 */
package com.rallarel.loconautics.content.locomotiveready;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Rail grid structure, generated only in worlds using the
 * {@link CheckerFlatGenerator}. Each generation point emits a single
 * {@link RailGridPiece} centred on the chunk's middle at Y 64.
 */
public final class RailGridStructure extends Structure {

    public static final MapCodec<RailGridStructure> CODEC = simpleCodec(RailGridStructure::new);

    public RailGridStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        if (!(context.chunkGenerator() instanceof CheckerFlatGenerator)) {
            return Optional.empty();
        }
        ChunkPos chunk = context.chunkPos();
        int ox = chunk.getMiddleBlockX();
        int oz = chunk.getMiddleBlockZ();
        int oy = 64;
        // Drawn once per start and saved by the piece under "Seed", so each chunk's postProcess,
        // and a reload, rebuilds the same layout from origin and seed.
        long seed = context.random().nextLong();

        // The stub position equals the piece centre; the piece's box reaches 96 blocks out each
        // way from it.
        return Optional.of(new GenerationStub(new BlockPos(ox, oy, oz), builder -> {
            builder.addPiece(new RailGridPiece(ox, oy, oz, seed));
        }));
    }

    @Override
    public StructureType<?> type() {
        return LocomotiveReadyWorld.RAIL_GRID.get();
    }
}
