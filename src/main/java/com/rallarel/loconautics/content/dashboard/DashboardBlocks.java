/*
 * Registers one dashboard block and one block item for each dye in ColorOrder.ORDER, plus a single
 * block entity type that all of those blocks share. The static fields initialise in declaration
 * order, so DASHBOARDS is filled before the item and block entity suppliers that read it. Those
 * suppliers only resolve the held blocks when the registries invoke them, which happens after the
 * blocks are registered.
 */
package com.rallarel.loconautics.content.dashboard;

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
 * Registers the dyed dashboard blocks, their items and the shared block entity type.
 */
public final class DashboardBlocks {

    private DashboardBlocks() {}

    public static final DyeColor TAB_COLOR = DyeColor.RED;

    /** One dashboard block per dye, in {@link ColorOrder#ORDER}. */
    public static final Map<DyeColor, DeferredHolder<Block, DashboardBlock>> DASHBOARDS = registerDashboards();

    /**
     * For example, DyeColor.RED gives "red_dashboard"; both the block and its item register under
     * this name.
     */
    public static String dashboardName(DyeColor color) {
        return color.getSerializedName() + "_dashboard";
    }

    private static Map<DyeColor, DeferredHolder<Block, DashboardBlock>> registerDashboards() {
        // LinkedHashMap keeps the ColorOrder.ORDER sequence for anyone iterating the map, and the
        // unmodifiable wrapper rejects any later change.
        Map<DyeColor, DeferredHolder<Block, DashboardBlock>> blocks = new LinkedHashMap<>();
        for (DyeColor color : ColorOrder.ORDER) {
            blocks.put(color, LoconauticsRegistries.BLOCKS.register(dashboardName(color),
                    () -> new DashboardBlock(LoconauticsBlockProperties.metallic().noOcclusion(), color)));
        }
        return Collections.unmodifiableMap(blocks);
    }

    public static final Map<DyeColor, DeferredHolder<Item, BlockItem>> DASHBOARD_ITEMS = registerDashboardItems();

    private static Map<DyeColor, DeferredHolder<Item, BlockItem>> registerDashboardItems() {
        Map<DyeColor, DeferredHolder<Item, BlockItem>> items = new LinkedHashMap<>();
        for (DyeColor color : ColorOrder.ORDER) {
            // DASHBOARDS.get(color).get() runs inside the supplier, so the block must already be
            // registered when the item registry calls it.
            items.put(color, LoconauticsRegistries.ITEMS.register(dashboardName(color),
                    () -> new BlockItem(DASHBOARDS.get(color).get(), new Item.Properties().stacksTo(64))));
        }
        return Collections.unmodifiableMap(items);
    }

    /**
     * Every dye's block is listed as valid for this one type, so a single block entity class
     * serves all colours.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DashboardBlockEntity>> DASHBOARD_BE =
            LoconauticsRegistries.BLOCK_ENTITIES.register("dashboard",
                    () -> BlockEntityType.Builder.of(DashboardBlocks::createBE, DASHBOARDS.values().stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));

    /**
     * This is the factory the builder calls; DASHBOARD_BE.get() works here only once registration
     * has completed.
     */
    static DashboardBlockEntity createBE(BlockPos pos, BlockState state) {
        return new DashboardBlockEntity(DASHBOARD_BE.get(), pos, state);
    }

    /** Loads the class so the registrations above run. */
    public static void init() {}
}
