/*
 * Registers one engine block and one item per dye color, in `ColorOrder` order. Each is named from
 * its color plus `BASE_NAME`. It also registers one block-entity type valid for all of those
 * blocks. The static fields run in declaration order: `ENGINES` must be filled before
 * `ENGINE_ITEMS` and `ENGINE_BE`, because both of their suppliers read it. Calling the empty
 * `init()` loads the class and so runs these registrations.
 */
package com.rallarel.loconautics.content.combustion;

import com.rallarel.loconautics.foundation.ColorOrder;
import com.rallarel.loconautics.foundation.LoconauticsBlockProperties;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Registers one small engine block and item per color, plus the block entity type shared by all
 * of them.
 */
public final class SmallEngineBlocks {
    public static final String BASE_NAME = "small_combustion_engine";

    private SmallEngineBlocks() {}

    public static final DyeColor TAB_COLOR = DyeColor.RED;

    public static final Map<DyeColor, DeferredHolder<Block, SmallEngineBlock>> ENGINES = registerBlocks();

    public static final Map<DyeColor, DeferredHolder<Item, BlockItem>> ENGINE_ITEMS = registerItems();

    /**
     * The supplier streams every color's block holder into the valid-block list, so one type
     * serves all colors.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallEngineBlockEntity>> ENGINE_BE =
            LoconauticsRegistries.BLOCK_ENTITIES.register(BASE_NAME,
                    () -> BlockEntityType.Builder.of(SmallEngineBlocks::createBE,
                            SmallEngineBlocks.ENGINES.values().stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));

    /**
     * The factory resolves the same registered type, so every color's block entity reports one
     * shared type.
     */
    private static SmallEngineBlockEntity createBE(BlockPos pos, BlockState state) {
        return new SmallEngineBlockEntity(ENGINE_BE.get(), pos, state);
    }

    public static String name(DyeColor color) {
        // For example, `DyeColor.RED` gives "red_small_combustion_engine".
        return color.getSerializedName() + "_" + BASE_NAME;
    }

    private static Map<DyeColor, DeferredHolder<Block, SmallEngineBlock>> registerBlocks() {
        Map<DyeColor, DeferredHolder<Block, SmallEngineBlock>> map = new LinkedHashMap<>();
        for (DyeColor color : ColorOrder.ORDER) {
            map.put(color, LoconauticsRegistries.BLOCKS.register(name(color),
                    () -> new SmallEngineBlock(LoconauticsBlockProperties.metallic().noOcclusion(), color)));
        }
        // `LinkedHashMap` keeps `ColorOrder` order when iterating, and the wrapper keeps the map
        // from being changed later.
        return Collections.unmodifiableMap(map);
    }

    private static Map<DyeColor, DeferredHolder<Item, BlockItem>> registerItems() {
        Map<DyeColor, DeferredHolder<Item, BlockItem>> map = new LinkedHashMap<>();
        for (DyeColor color : ColorOrder.ORDER) {
            map.put(color, LoconauticsRegistries.ITEMS.register(name(color),
                    () -> new SmallEngineBlockItem(ENGINES.get(color).get(), new Item.Properties().stacksTo(64))));
        }
        return Collections.unmodifiableMap(map);
    }

    public static void init() {}
}
