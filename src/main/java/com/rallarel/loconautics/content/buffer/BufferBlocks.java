/*
 * Registers one buffer block and one block item stacking to 64 for each color in ColorOrder.ORDER,
 * both named by bufferName, plus one block entity type valid on every registered buffer block.
 * Everything goes through deferred registers, so each supplier runs later, when its registry
 * fires; init() only forces this class's static fields to initialize.
 */
package com.rallarel.loconautics.content.buffer;

import com.rallarel.loconautics.foundation.ColorOrder;
import com.rallarel.loconautics.foundation.LoconauticsBlockProperties;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.Collections;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;

/** One buffer block and item per dye color, sharing a single block entity type. */
public final class BufferBlocks {

    private BufferBlocks() {
    }

    public static final DyeColor TAB_COLOR = DyeColor.RED;

    /**
     * For example, RED gives "red_buffer"; the block and the item for a color share this name.
     */
    public static String bufferName(DyeColor color) {
        return color.getSerializedName() + "_buffer";
    }

    /**
     * Declared before BUFFER_ITEMS and BUFFER_BE because static fields initialize in textual order
     * and both read this map.
     */
    public static final Map<DyeColor, DeferredHolder<Block, BufferBlock>> BUFFERS = registerBuffers();

    public static final Map<DyeColor, DeferredHolder<Item, BlockItem>> BUFFER_ITEMS = registerItems();

    /** One block entity type for all colors. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BufferBlockEntity>> BUFFER_BE =
            LoconauticsRegistries.BLOCK_ENTITIES.register("buffer", () -> BlockEntityType.Builder
                    .of(BufferBlocks::createBE,
                            BUFFERS.values().stream().map(DeferredHolder::get).toArray(Block[]::new))
                    .build(null));

    private static Map<DyeColor, DeferredHolder<Block, BufferBlock>> registerBuffers() {
        // LinkedHashMap keeps the ColorOrder.ORDER sequence, and the result is wrapped read-only.
        Map<DyeColor, DeferredHolder<Block, BufferBlock>> buffers = new java.util.LinkedHashMap<>();
        for (DyeColor color : ColorOrder.ORDER) {
            // noOcclusion: the model does not fill the whole block
            buffers.put(color,
                    LoconauticsRegistries.BLOCKS.register(bufferName(color), () -> new BufferBlock(
                            LoconauticsBlockProperties.metallic().noOcclusion(),
                            color)));
        }
        return Collections.unmodifiableMap(buffers);
    }

    private static Map<DyeColor, DeferredHolder<Item, BlockItem>> registerItems() {
        Map<DyeColor, DeferredHolder<Item, BlockItem>> items = new java.util.LinkedHashMap<>();
        for (DyeColor color : ColorOrder.ORDER) {
            // The block holder is read inside the supplier, so each item resolves its block only
            // once block registration has run.
            items.put(color,
                    LoconauticsRegistries.ITEMS.register(bufferName(color),
                            () -> new BlockItem(BUFFERS.get(color).get(), new Item.Properties().stacksTo(64))));
        }
        return Collections.unmodifiableMap(items);
    }

    /**
     * Factory passed to the block entity builder; it reads BUFFER_BE when called, so it may only
     * run after that holder is bound.
     */
    static BufferBlockEntity createBE(BlockPos pos, BlockState state) {
        return new BufferBlockEntity(BUFFER_BE.get(), pos, state);
    }

    /** Classloads the holders. */
    public static void init() {
    }
}
