/*
 * Registers one hat item per color, each stacking to one, in ColorOrder order when the class is
 * initialized. It keeps the holders in an unmodifiable map in that order, and picks a color from a
 * seed.
 */
package com.rallarel.loconautics.content.conductorshat;

import com.rallarel.loconautics.foundation.ColorOrder;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * One conductor's hat per color, registered in {@link ColorOrder} order.
 */
public final class ConductorsHats {
    private ConductorsHats() {
    }

    public static final DyeColor TAB_COLOR = DyeColor.RED;

    public static final Map<DyeColor, DeferredHolder<Item, ConductorsHatItem>> HATS = registerHats();

    public static String hatName(DyeColor color) {
        return color.getSerializedName() + "_conductors_hat";
    }

    /** Picks a hat color deterministically from the seed. */
    public static DyeColor colorFor(long seed) {
        // A random source seeded with the value gives the same index each time; the index runs
        // from 0 to ORDER.size() minus one and is passed to DyeColor.byId.
        return DyeColor.byId(RandomSource.create(seed).nextInt(ColorOrder.ORDER.size()));
    }

    /**
     * Empty, but calling it initializes the class, which fills HATS and so registers the items.
     */
    public static void init() {
    }

    private static Map<DyeColor, DeferredHolder<Item, ConductorsHatItem>> registerHats() {
        Map<DyeColor, DeferredHolder<Item, ConductorsHatItem>> hats = new LinkedHashMap<>();
        for (DyeColor color : ColorOrder.ORDER) {
            // The supplier builds the item only when the registry asks for it.
            hats.put(color, LoconauticsRegistries.ITEMS.register(hatName(color),
                () -> new ConductorsHatItem(new Item.Properties().stacksTo(1), color)));
        }
        return Collections.unmodifiableMap(hats);
    }
}
