package com.rallarel.loconautics.content.conductorshat;

import com.rallarel.loconautics.foundation.ColorOrder;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.equipment.goggles.GogglesItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * One pair of conductor's goggles per color, registered in {@link ColorOrder}
 * order.
 */
public final class ConductorsGoggles {
    private ConductorsGoggles() {
    }

    /**
     * Built in the static initializer, so the items are registered when this class loads.
     */
    public static final Map<DyeColor, DeferredHolder<Item, ConductorsGogglesItem>> GOGGLES = registerGoggles();

    public static String gogglesName(DyeColor color) {
        return color.getSerializedName() + "_conductors_goggles";
    }

    /**
     * Empty; calling it loads the class so GOGGLES registers its items.
     */
    public static void init() {
    }

    /**
     * Lets Create treat conductor's goggles as goggles, worn in the head slot
     * or in a Curios slot.
     */
    public static void registerWearing() {
        // Covers goggles worn in the head armor slot.
        GogglesItem.addIsWearingPredicate(player -> player.getItemBySlot(EquipmentSlot.HEAD)
            .getItem() instanceof ConductorsGogglesItem);

        // Guarded so a run without Curios never loads its classes.
        if (ModList.get().isLoaded("curios"))
            GogglesItem.addIsWearingPredicate(CuriosConductorsGoggles::isWorn);
    }

    private static Map<DyeColor, DeferredHolder<Item, ConductorsGogglesItem>> registerGoggles() {
        // LinkedHashMap keeps ColorOrder's order when iterated; the returned view is read-only.
        Map<DyeColor, DeferredHolder<Item, ConductorsGogglesItem>> goggles = new LinkedHashMap<>();
        for (DyeColor color : ColorOrder.ORDER) {
            // Registry names look like "red_conductors_goggles". The item itself is built later,
            // when the deferred register runs the supplier.
            goggles.put(color, LoconauticsRegistries.ITEMS.register(gogglesName(color),
                () -> new ConductorsGogglesItem(new Item.Properties().stacksTo(1), color)));
        }
        return Collections.unmodifiableMap(goggles);
    }
}
