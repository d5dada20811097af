/*
 * Feeds BoilerStatsTooltip.onTooltip an ItemTooltipEvent built around a two-line tooltip and
 * checks where the Alt hint lands. The helper can append the item's registry id as a last line, so
 * the test proves the hint is inserted above that id line rather than simply added at the end.
 */
package com.rallarel.loconautics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

/**
 * The tooltip listener as the client's game bus calls it. There is no keyboard here, so Alt is
 * never down and only the hint line shows.
 */
class BoilerStatsTooltipTest {

    private static List<String> tooltip(Item item, boolean withId) {
        // A mutable list, because the listener changes it in place and the helper reads this same
        // list back afterwards.
        List<Component> lines = new ArrayList<>(List.of(Component.literal("Name"), Component.literal("More")));
        if (withId) lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(item).toString()));
        BoilerStatsTooltip.onTooltip(new ItemTooltipEvent(new ItemStack(item), lines));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void boilerPartsGetTheHintAboveTheIdLine() {
        // Called only to start the test server before any of the registry holders below is read
        // with get().
        TestServer.get();
        String hint = "Hold [Alt] for boiler stats";
        Item body = BoilerBlocks.DYED_BODY_ITEMS.get("ribbed").get(DyeColor.BLUE).get();
        Item firebox = BoilerBlocks.DYED_FIREBOX_ITEMS.get("plated").get(DyeColor.WHITE).get();
        assertEquals(List.of("Name", "More", hint, BuiltInRegistries.ITEM.getKey(body).toString()), tooltip(body, true));
        // Without an id line the hint simply becomes the last line.
        assertEquals(List.of("Name", "More", hint), tooltip(body, false));
        // A firebox of another style and colour gets the same hint, so heat sources qualify as
        // well as bodies.
        assertEquals(List.of("Name", "More", hint, BuiltInRegistries.ITEM.getKey(firebox).toString()), tooltip(firebox, true));

        // Neither a boiler body nor a heat source, or not a block at all.
        assertEquals(List.of("Name", "More"), tooltip(BoilerBlocks.STEAM_TAKEOFF_ITEM.get(), false));
        assertEquals(List.of("Name", "More"), tooltip(Items.COAL, false));
    }
}
