package com.rallarel.loconautics.common.ignition;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Items that count as igniters, looked up through the {@code loconautics:igniters}
 * item tag.
 */
public final class Igniters {

    /** Item tag listing every igniter. */
    public static final TagKey<Item> TAG =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("loconautics", "igniters"));

    private Igniters() {
    }

    /**
     * True when the stack's item is in the igniters tag, so which items count is set by tag data
     * rather than by this class.
     */
    public static boolean is(ItemStack stack) {
        return stack.is(TAG);
    }
}
