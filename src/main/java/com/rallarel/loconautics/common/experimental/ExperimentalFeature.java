package com.rallarel.loconautics.common.experimental;

import com.rallarel.loconautics.config.ExperimentalConfig;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Groups gated items into named experimental features whose on/off state comes from
 * ExperimentalConfig. ExperimentalCondition looks features up by key through byKey, and disabled
 * lets callers check a single item. Item lists are suppliers, so the deferred holders are read
 * only when the lists are first needed. The item-to-feature map is built once, on the first
 * disabled call, and cached after that.
 */
public enum ExperimentalFeature {
    BOILERWORKS("boilerworks", () -> {
        List<Item> items = new ArrayList<>(List.of(
            BoilerBlocks.STEAM_TAKEOFF_ITEM.get(),
            BoilerBlocks.SMART_SAFETY_VALVE_ITEM.get(),
            BoilerBlocks.FIREBOX_STOCKER_ITEM.get(),
            BoilerBlocks.BOILER_BOGEY_ITEM.get(),
            LoconauticsRegistries.TRAIN_WHEEL.get(),
            LoconauticsRegistries.SMOKESTACK_ITEM.get(),
            LoconauticsRegistries.BOILER_TUBES.get(),
            LoconauticsRegistries.VALVE_GEAR.get()
        ));
        // The list is mutable so the dyed boiler bodies and firebox variants can be appended to
        // the fixed items.
        items.addAll(BoilerBlocks.dyedBodyItems());
        items.addAll(BoilerBlocks.fireboxItems());
        return items;
    }),
    DIESELWORKS("dieselworks", () -> new ArrayList<>(SmallEngineBlocks.ENGINE_ITEMS.values().stream()
        .map(DeferredHolder::get)
        .toList())),
    INDUSTRIAL_FLUIDS("industrialFluids", () -> List.of(
        LoconauticsRegistries.INDUSTRIAL_IRON_SHEET.get(),
        LoconauticsRegistries.INDUSTRIAL_IRON_ROD.get(),
        IndustrialBlocks.PIPE_ITEM.get(),
        IndustrialBlocks.SMART_PIPE_ITEM.get(),
        IndustrialBlocks.PUMP_ITEM.get(),
        IndustrialBlocks.VALVE_ITEM.get(),
        IndustrialBlocks.TANK_ITEM.get(),
        CeriseneBlocks.RAW_CERISENE.get(),
        CeriseneBlocks.CERISENE_BLOCK_ITEM.get(),
        CeriseneBlocks.CERISENE_BUCKET.get()
    )),
    SCREW_LINK("screwLink", () -> List.of(LoconauticsRegistries.SCREW_LINK_ITEM.get())),
    HANDBRAKE("handbrake", () -> List.of(LoconauticsRegistries.HANDBRAKE_ITEM.get()));

    /**
     * Null until the first disabled call, then never rebuilt, so later changes to what a supplier
     * returns are not seen.
     */
    private static Map<Item, ExperimentalFeature> byItem;

    private final String key;
    private final Supplier<List<? extends Item>> items;

    ExperimentalFeature(String key, Supplier<List<? extends Item>> items) {
        this.key = key;
        this.items = items;
    }

    public String key() {
        return key;
    }

    public boolean enabled() {
        return ExperimentalConfig.enabled(this);
    }

    /**
     * Scans the constants in order and returns null for an unknown key, which
     * ExperimentalCondition treats as failing.
     */
    public static ExperimentalFeature byKey(String key) {
        for (ExperimentalFeature feature : values()) {
            if (feature.key.equals(key)) {
                return feature;
            }
        }
        return null;
    }

    public static boolean disabled(Item item) {
        if (byItem == null) {
            Map<Item, ExperimentalFeature> map = new HashMap<>();
            for (ExperimentalFeature feature : values()) {
                // An item listed under two features maps to the later one in declaration order,
                // because put overwrites the earlier entry.
                for (Item gated : new ArrayList<>(feature.items.get())) {
                    map.put(gated, feature);
                }
            }
            byItem = map;
        }
        ExperimentalFeature feature = byItem.get(item);
        // Items that belong to no feature are never disabled. Gated items are disabled only while
        // their feature is off, and config is checked on every call, so toggles take effect
        // without rebuilding the map.
        return feature != null && !feature.enabled();
    }
}
