// Stand-in for Create: com.simibubi.create.foundation.item.TooltipModifier.
package com.simibubi.create.foundation.item;

import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Adds lines to an item's tooltip. */
public interface TooltipModifier {
    void modify(ItemTooltipEvent context);
}
