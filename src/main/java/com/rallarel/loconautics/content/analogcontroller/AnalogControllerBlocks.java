/*
 * Registers one analog controller block and one block item per dye color, in the order given by
 * ColorOrder.ORDER, plus a single block entity type that accepts every one of those blocks. Block
 * and item suppliers are lazy, so the item supplier looks up its block holder from CONTROLLERS
 * only when the registry runs it. The block entity type and createBE likewise resolve their
 * holders only when they are called.
 */
package com.rallarel.loconautics.content.analogcontroller;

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
 * Per-color {@link AnalogControllerBlock}s + the controller BE type —
 * the map, deferred items, and shared BE factory.
 */
public final class AnalogControllerBlocks {
    private AnalogControllerBlocks() {}

    public static final DyeColor TAB_COLOR = DyeColor.RED; // creative-tab anchor

    /**
     * One analog controller per dye color, ordered by
     * {@link ColorOrder#ORDER}.
     */
    public static final Map<DyeColor, DeferredHolder<Block, AnalogControllerBlock>> CONTROLLERS = registerControllers();
    public static final Map<DyeColor, DeferredHolder<Item, BlockItem>> CONTROLLER_ITEMS = registerControllerItems();

    /** The shared {@link com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity} type —
     *  one type serving all colour variants. */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<AnalogControllerBlockEntity>> CONTROLLER_BE =
            LoconauticsRegistries.BLOCK_ENTITIES.register("analog_controller",
                    () -> BlockEntityType.Builder
                            .of(AnalogControllerBlocks::createBE,
                                    CONTROLLERS.values().stream()
                                            .map(DeferredHolder::get).toArray(Block[]::new))
                            .build(null));

    /**
     * Block and item share this id, so each item's registry name matches its block's; for
     * DyeColor.RED the serialized name "red" gives "red_analog_controller".
     */
    public static String controllerName(DyeColor color) {
        return color.getSerializedName() + "_analog_controller";
    }

    private static Map<DyeColor, DeferredHolder<Block, AnalogControllerBlock>>
            registerControllers() {
        // LinkedHashMap keeps ColorOrder.ORDER's iteration order, which CONTROLLER_BE's
        // valid-block array and anything iterating the map inherit.
        Map<DyeColor, DeferredHolder<Block, AnalogControllerBlock>> m = new LinkedHashMap<>();
        for (DyeColor c : ColorOrder.ORDER) {
            // Each supplier captures its own loop color, so every block is built with the color it
            // is registered under.
            m.put(c, LoconauticsRegistries.BLOCKS.register(controllerName(c),
                    () -> new AnalogControllerBlock(LoconauticsBlockProperties.metallic(), c)));
        }
        return Collections.unmodifiableMap(m);
    }

    private static Map<DyeColor, DeferredHolder<Item, BlockItem>>
            registerControllerItems() {
        Map<DyeColor, DeferredHolder<Item, BlockItem>> m = new LinkedHashMap<>();
        for (DyeColor c : ColorOrder.ORDER) {
            // The block holder is resolved inside the supplier, at item registration time, not
            // while this map is being built.
            m.put(c, LoconauticsRegistries.ITEMS.register(controllerName(c),
                    () -> new BlockItem(CONTROLLERS.get(c).get(),
                            new Item.Properties().stacksTo(64))));
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * Reads CONTROLLER_BE at call time, so this works only after the block entity type has been
     * registered.
     */
    static AnalogControllerBlockEntity createBE(BlockPos pos, BlockState state) {
        return new AnalogControllerBlockEntity(CONTROLLER_BE.get(), pos, state);
    }
}
