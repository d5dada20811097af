/*
 * Adds boiler stats to the tooltips of block items whose block is tagged as a boiler body or has a
 * firebox heat value. A "hold key" hint is always inserted. While Alt is held, the water capacity
 * (for body blocks) and the firebox heat follow it. The new lines go just above the registry-id
 * line if one is present, otherwise at the end of the tooltip.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.content.boiler.BoilerContributions;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.foundation.LoconauticsLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class BoilerStatsTooltip {
    private BoilerStatsTooltip() {
    }

    public static void onTooltip(ItemTooltipEvent event) {
        if (!(event.getItemStack()
            .getItem() instanceof BlockItem blockItem))
            return;
        Block block = blockItem.getBlock();
        boolean body = block.defaultBlockState()
            .is(BoilerTags.BOILER_BODY);
        // A null heat means the block adds no firebox heat; the heat line is then skipped.
        Float heat = BoilerContributions.statsOf(block).fireboxHeat();
        if (!body && heat == null)
            return;

        List<Component> tooltip = event.getToolTip();
        int at = idLine(tooltip, blockItem);
        // The Alt state also turns the key name in the hint from gray to white.
        boolean held = Screen.hasAltDown();
        // at is advanced after each insertion, so the hint, capacity and heat lines stay in that
        // order.
        tooltip.add(at++,
            LoconauticsLang
                .translate("tooltip.boiler_stats.hold",
                    LoconauticsLang.translate("tooltip.boiler_stats.key")
                        .style(held ? ChatFormatting.WHITE : ChatFormatting.GRAY)
                        .component())
                .style(ChatFormatting.DARK_GRAY)
                .component());
        if (!held)
            return;

        if (body) {
            int capacity = BoilerContributions.waterCapacityOf(block.defaultBlockState());
            tooltip.add(at++,
                LoconauticsLang.translate("tooltip.boiler_stats.capacity", green(String.valueOf(capacity)), darkGreen("mB"))
                    .style(ChatFormatting.GRAY)
                    .component());
        }
        if (heat != null) {
            tooltip.add(at,
                LoconauticsLang.translate("tooltip.boiler_stats.heat", green(LoconauticsLang.number(heat.floatValue())
                    .string()))
                    .style(ChatFormatting.GRAY)
                    .component());
        }
    }

    /**
     * Scans upward from the bottom for a line equal to the item's registry id, which advanced
     * tooltips show, and returns its index so the stats are inserted above it. Index 0, the item
     * name, is never tested. When no line matches, the tooltip size is returned so the stats are
     * appended.
     */
    private static int idLine(List<Component> tooltip, BlockItem item) {
        String id = BuiltInRegistries.ITEM.getKey(item)
            .toString();
        for (int i = tooltip.size() - 1; i > 0; i--)
            if (tooltip.get(i).getString().equals(id))
                return i;
        return tooltip.size();
    }

    private static Component green(String text) {
        return Component.literal(text)
            .withStyle(ChatFormatting.GREEN);
    }

    private static Component darkGreen(String text) {
        return Component.literal(text)
            .withStyle(ChatFormatting.DARK_GREEN);
    }
}
