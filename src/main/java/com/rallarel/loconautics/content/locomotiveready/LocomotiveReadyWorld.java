/*
 * Holds three deferred registers under the "loconautics" namespace, for chunk generator codecs,
 * structure types and structure piece types. register attaches all three to the mod event bus, and
 * none of the entries registers until it has been called.
 */
package com.rallarel.loconautics.content.locomotiveready;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * World-side registrations: the checker flat chunk generator, and the rail grid structure type with its piece type.
 */
public final class LocomotiveReadyWorld {

    private LocomotiveReadyWorld() {
    }

    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS
        = DeferredRegister.create(Registries.CHUNK_GENERATOR, "loconautics");

    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES
        = DeferredRegister.create(Registries.STRUCTURE_TYPE, "loconautics");

    private static final DeferredRegister<StructurePieceType> PIECE_TYPES
        = DeferredRegister.create(Registries.STRUCTURE_PIECE, "loconautics");

    public static final DeferredHolder<StructureType<?>, StructureType<RailGridStructure>> RAIL_GRID
        = STRUCTURE_TYPES.register("rail_grid", () -> () -> RailGridStructure.CODEC);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> RAIL_GRID_PIECE
        = PIECE_TYPES.register("rail_grid", () -> (context, tag) -> new RailGridPiece(tag));

    static {
        // The generator codec is registered in the static initializer, which runs when the class
        // loads and so before register.
        GENERATORS.register("checker_flat", () -> CheckerFlatGenerator.CODEC);
    }

    public static void register(IEventBus modEventBus) {
        GENERATORS.register(modEventBus);
        STRUCTURE_TYPES.register(modEventBus);
        PIECE_TYPES.register(modEventBus);
    }
}
