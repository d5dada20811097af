package com.rallarel.loconautics.common.creative;

import com.rallarel.loconautics.LoconauticsConstants;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** A Loconautics theme section shown in a labelled row of our creative tab. */
public final class CreativeSection {

    /**
     * Stable name used to build both the lang key and the banner sprite path, so renaming it means
     * renaming both assets.
     */
    private final String id;
    /**
     * Kept as a supplier so the item is looked up only when a layout runs, not when the section is
     * created.
     */
    private final Supplier<? extends Item> first;
    /**
     * Stays -1 until layout finds this section's first item.
     */
    private int row = -1;

    CreativeSection(String id, Supplier<? extends Item> first) {
        this.id = id;
        this.first = first;
    }

    /** The section's display name (from the {@code creative_section.loconautics.<id>} lang key). */
    public Component title() {
        return Component.translatable("creative_section.loconautics." + id);
    }

    /** The banner sprite for this section, {@code section_banner_<id>}. */
    public ResourceLocation sprite() {
        return LoconauticsConstants.id("section_banner_" + id);
    }

    /** The creative row this section starts on, or {@code -1} if it has not been placed. */
    public int row() {
        return row;
    }

    Item first() {
        return first.get();
    }

    /**
     * Only CreativeSections.layout calls this; it resets every row to -1 before placing.
     */
    void place(int row) {
        this.row = row;
    }
}
