package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * The fuel-grade tags and data map. A fuel is graded by its data map entry first, then by the premium and
 * poor tags, and otherwise by its burn time against the thresholds in {@link LoconauticsConfig}.
 */
public final class FuelGrades {
    /** Items always graded as poor fuel. */
    public static final TagKey<Item> POOR_FUEL = TagKey.create(Registries.ITEM, LoconauticsConstants.id("boiler_fuel/poor"));
    /** Items always graded as premium fuel. */
    public static final TagKey<Item> PREMIUM_FUEL = TagKey.create(Registries.ITEM, LoconauticsConstants.id("boiler_fuel/premium"));

    /**
     * Entries in this map override both fuel tags and the burn-time limits. The map only takes
     * effect once register adds it to the event.
     */
    public static final DataMapType<Item, FuelGradeEntry> DATA_MAP = DataMapType
            .builder(LoconauticsConstants.id("fuel_grade"), Registries.ITEM, FuelGradeEntry.CODEC)
            .build();

    private FuelGrades() {
    }

    public static void register(RegisterDataMapTypesEvent event) {
        event.register(DATA_MAP);
    }

    /** The grade a stack burns at. A data entry, then the tags, then the burn time decide. */
    public static FuelGrade of(ItemStack stack) {
        // A data map entry wins even when the item also carries one of the fuel tags.
        FuelGradeEntry entry = stack.getItemHolder().getData(DATA_MAP);
        if (entry != null) {
            return entry.grade();
        }
        // Premium is checked first, so an item in both tags grades as premium.
        if (stack.is(PREMIUM_FUEL)) {
            return FuelGrade.PREMIUM;
        }
        if (stack.is(POOR_FUEL)) {
            return FuelGrade.POOR;
        }

        // Untagged, unmapped fuels are graded by their smelting burn time against the configured limits.
        int burn = stack.getBurnTime(RecipeType.SMELTING);
        // Equal to the poor limit still counts as poor, and equal to the premium limit counts as
        // normal. With limits of 800 and 1600, burn 800 is poor, 1600 is normal and 1601 is
        // premium.
        if (burn <= LoconauticsConfig.POOR_FUEL_BURN_LIMIT.get()) {
            return FuelGrade.POOR;
        }
        if (burn > LoconauticsConfig.PREMIUM_FUEL_BURN_LIMIT.get()) {
            return FuelGrade.PREMIUM;
        }
        return FuelGrade.NORMAL;
    }
}
