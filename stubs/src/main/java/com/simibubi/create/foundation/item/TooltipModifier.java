// Stand-in for Create: com.simibubi.create.foundation.item.TooltipModifier.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Adds lines to an item's tooltip; the registry holds the one each item shows. */
public interface TooltipModifier {
    SimpleRegistry<Item, TooltipModifier> REGISTRY = new SimpleRegistry<>();

    void modify(ItemTooltipEvent context);
}
